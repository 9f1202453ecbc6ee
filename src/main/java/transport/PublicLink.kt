package transport

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.JsonObject

/**
 * The link controller of a public session: the link that carries public requests (transfer, clipboard, source),
 * the active peer and its epoch, and the transport that closes the peer. RemoteSession uses its own DataChannels
 * while none is bound.
 */
interface PublicLinkController {
    fun currentLink(): PublicLink?
    fun requests(): PublicRequests
    fun activePeer(): PublicPeer?
    val sessionEpoch: Long
    fun transport(): PublicTransport
    suspend fun closeSession(sessionId: String)
}

/** Sends one request on a link's [lane] and returns the host's response. */
interface PublicRequests {
    suspend fun send(link: PublicLink, lane: String, request: JsonObject, timeoutMs: Long?): JsonObject
}

interface PublicTransport {
    val dispatcher: CoroutineDispatcher
    suspend fun closePeer(peer: PublicPeer)
}

class PublicPeer(val id: String)

/** A public link to [peer]; its controller clears [open] when the link closes. */
class PublicLink(val peer: PublicPeer) {
    @Volatile
    var open = true

    companion object {
        fun isOpen(link: PublicLink): Boolean = link.open
    }
}
