/*
 * A one-argument callback whose action is fixed by kind, defaulting to kind 1; target is mutable,
 * so it can be set after construction.
 */
package app.remote.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import app.input.FlagHolder
import androidx.compose.ui.semantics.contentDescription
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class CallbackAction(
    private val kind: Int = 1,
    var target: Any? = null,
) : Function1<Any?, Any?> {

    /**
     * Kind 0 sets a content description, kind 1 copies a Boolean to a FlagHolder, and other kinds
     * resume a continuation.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> {
            (value as SemanticsPropertyReceiver).contentDescription = target as String
            Unit
        }
        1 -> {
            val flag = value as Boolean
            (target as FlagHolder?)?.flag = flag
            Unit
        }
        else -> {
            (target as CancellableContinuation<Unit>).resume(Unit)
            Unit
        }
    }
}
