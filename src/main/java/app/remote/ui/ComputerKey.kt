package app.remote.ui

import kotlinx.coroutines.Deferred
import java.util.concurrent.atomic.AtomicInteger

/**
 * Only payload and host carry data: permit and binding. Every other ConnectionState member is
 * always null.
 */
data class ComputerKey(
    val code: String,
    val modifiers: Set<ControllerModifierKey>,
    val binding: String,
    val permit: Any?
) : ConnectionState {
    override val payload: Any?
        get() = permit

    override val host: String?
        get() = binding

    override val publicPoint: Deferred<Any?>?
        get() = null

    override val publicValue: Deferred<Any>?
        get() = null

    override val sequence: AtomicInteger?
        get() = null

    override val sessionInfo: ControllerSession?
        get() = null
}
