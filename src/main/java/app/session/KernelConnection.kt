package app.session

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

/** The service side of the session kernel as [sendRequest] names it: the same object as [RemoteSessionController]. */
typealias KernelConnection = RemoteSessionController

/** The waiter of a service request, as the reply handler completes it ([sendRequest] creates it as a CompletableDeferred). */
@Suppress("UNCHECKED_CAST")
internal val ServiceWaiting.deferred: CompletableDeferred<JsonObject>
    get() = result as CompletableDeferred<JsonObject>

/**
 * The name app.net's PreviewTunnel gives a preview stream's channel: the [DataChannelSender] wrapper (files of this
 * package that mean WebRTC's channel import org.webrtc.DataChannel, which takes precedence).
 */
typealias DataChannel = DataChannelSender
