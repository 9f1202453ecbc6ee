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
    override fun getPayload(): Any? = permit

    override fun getHost(): String = binding

    override fun getPublicPoint(): Deferred<*>? = null

    override fun getPublicValue(): Deferred<*>? = null

    override fun getSequence(): AtomicInteger? = null

    override fun getSessionInfo(): ControllerSession? = null
}

/** A modifier held with a key: its KeyboardEvent.code name, as ShortcutRegistry.modifiers gives them ("ControlLeft" …). */
typealias ControllerModifierKey = String
