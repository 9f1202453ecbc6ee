package remote.session

import kotlinx.serialization.json.JsonObject

/** Where routed input goes in place of the control channel (RemoteSession.sendCommand). */
interface InputRouter {
    fun route(): InputRoute?
}

/** A routed input target: the relay that carries it, the target it names and the source the input is for. */
data class InputRoute(val relay: InputRelay, val target: String, val current: RoutedSource)

/** A kernel session (app.session.SessionController) relays its route's input through its media source. */
interface InputRelay {
    fun inputChannel(): InputChannel
}

/** The kernel's media source (app.session.RemoteSessionController) is the channel of a kernel session's route. */
interface InputChannel {
    suspend fun handlePointerEvent(target: String, request: JsonObject): Boolean
}

class RoutedSource(val sourceId: String, val sourceEpoch: Long)
