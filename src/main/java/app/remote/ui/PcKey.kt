/*
 * Exposes a key binding as a ConnectionState: host is binding, payload is permit, every other
 * getter returns null.
 */
package app.remote.ui

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Deferred

/**
 * code, action and repeat matter only to data-class equality, hashing, copy and toString.
 */
data class PcKey(val code: String, val action: String, val repeat: Boolean, val binding: String, val permit: Any?) : ConnectionState {
    override fun getSessionInfo(): RemoteInputTarget? = null

    override fun getPayload(): Any? = permit

    override fun getPublicPoint(): Deferred<*>? = null

    override fun getHost(): String = binding

    override fun getPublicValue(): Deferred<*>? = null

    override fun getSequence(): AtomicInteger? = null
}
