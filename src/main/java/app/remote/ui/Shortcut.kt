package app.remote.ui

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

/**
 * Shortcut state that holds only its action, binding, permit and suggestion; session, points and
 * sequence are always null.
 */
internal data class Shortcut(
    val action: String,
    override val binding: String,
    override val permit: Any?,
    val suggestion: MagicButtonSnapshot?,
) : ConnectionState {
    override val sessionInfo: ControllerSession? = null
    override val publicPoint: CompletableDeferred<*>? = null
    override val publicValue: CompletableDeferred<*>? = null
    override val sequence: AtomicInteger? = null
}
