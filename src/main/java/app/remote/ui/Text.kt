package app.remote.ui

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

/**
 * Only binding, permit and completion are reachable through InputRequest. The other getters always
 * return null, and no getter returns value.
 */
data class Text(
    val value: String,
    val binding: String?,
    val permit: Any?,
    val completion: CompletableDeferred<*>?,
) : InputRequest {

    override fun getPublicValue(): PublicValue? {
        return null
    }

    override fun getPayload(): Any? {
        return permit
    }

    override fun getPublicPoint(): CompletableDeferred<*>? {
        return completion
    }

    override fun getSessionInfo(): CompletableDeferred<*>? {
        return null
    }

    override fun getHost(): String? {
        return binding
    }

    override fun getSequence(): AtomicInteger? {
        return null
    }
}
