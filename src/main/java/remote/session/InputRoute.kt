package remote.session

import kotlinx.serialization.json.JsonObject

/** Where routed input goes in place of the control channel (RemoteSession.sendCommand). */
interface InputRouter {
    fun route(): InputRoute?
}

/** A routed input target: the relay that carries it, the target it names and the source the input is for. */
data class InputRoute(val relay: InputRelay, val target: String, val current: RoutedSource)

interface InputRelay {
    fun inputChannel(): InputChannel
}

fun interface InputChannel {
    fun handlePointerEvent(target: String, request: JsonObject): Boolean
}

class RoutedSource(val sourceId: String, val sourceEpoch: Long)
