package app.remote.ui

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

/**
 * Only binding and permit surface through ConnectionState; code, action and repeat stay data-class
 * fields.
 */
data class PcKey(val code: String, val action: String, val repeat: Boolean, val binding: String, val permit: Any?) : ConnectionState {
    override val details: ConnectionDetails? get() = null

    override val payload: Any? get() = permit

    override val reply: CompletableDeferred<*>? get() = null

    override val host: String get() = binding

    override val completion: CompletableDeferred<*>? get() = null

    override val counter: AtomicInteger? get() = null
}
