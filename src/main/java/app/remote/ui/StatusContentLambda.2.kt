package app.remote.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

/**
 * Mode 0 joins label and detail with a full-width comma, a null detail printing as "null". Mode 1
 * sets a state description only when detail is non-null.
 */
class SemanticsLabel(val mode: Int, val label: String, val detail: String?) : Function1<Any?, Any?> {
        override fun invoke(p1: Any?): Any? = when (mode) {
            0 -> { val p = p1 as SemanticsPropertyReceiver; p.contentDescription = "$label，$detail"; Unit }
            1 -> with(p1 as SemanticsPropertyReceiver) {
                contentDescription = label; detail?.let { stateDescription = it }; Unit
            }
            else -> when (val s = p1 as String) { label -> "profile-level-id=$detail"; else -> s }
        }
    }
