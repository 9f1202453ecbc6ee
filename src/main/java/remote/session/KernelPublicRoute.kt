package remote.session

import app.session.Permit
import app.session.RemoteSessionController
import app.session.SessionController
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonObject

/*
 * The kernel session as RemoteSession's public route (startController): its active handle is the link and the peer,
 * its media source carries the requests on the service lanes, and the source epoch of its state is the peer epoch.
 */

internal fun SessionController.currentLink(): Permit? = getActiveHandle()

internal fun SessionController.activePeer(): Permit? = getActiveHandle()

internal val SessionController.sessionEpoch: Long
    get() = requireMediaSource().sessionStateFlow.value.sourceEpoch

internal fun SessionController.requests(): RemoteSessionController = requireMediaSource()

internal fun SessionController.transport(): RemoteSessionController = requireMediaSource()

/** Sends [request] on the service [lane] for [link] and returns the host's reply. */
internal suspend fun RemoteSessionController.send(link: Permit, lane: String, request: JsonObject, sourceEpoch: Long?): JsonObject =
    dispatchRequest(link, lane, request, sourceEpoch)

/** Peer teardown runs off the caller's thread (the IO dispatcher is a guess). */
internal val RemoteSessionController.dispatcher: CoroutineDispatcher get() = Dispatchers.IO

/** Closes the channels and the peer connection of [peer]'s session while it is still the current one. */
internal fun RemoteSessionController.closePeer(peer: Permit) {
    if (!isCurrent(peer)) return
    closeChannels()
    runCatching { peerConnection?.close() }
    peerConnection = null
}
