package app.remote.ui

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * Only binding, permit and completion are reachable through ConnectionState. The other getters always
 * return null, and no getter returns value.
 */
data class Text(
    val value: String,
    val binding: String?,
    val permit: Any?,
    val completion: CompletableDeferred<*>?,
) : ConnectionState {

    override fun getPublicValue(): Deferred<*>? {
        return null
    }

    override fun getPayload(): Any? {
        return permit
    }

    override fun getPublicPoint(): CompletableDeferred<*>? {
        return completion
    }

    override fun getSessionInfo(): RemoteInputTarget? {
        return null
    }

    override fun getHost(): String? {
        return binding
    }

    override fun getSequence(): AtomicInteger? {
        return null
    }
}
