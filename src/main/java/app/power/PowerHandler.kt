package app.power

import app.remote.ui.RemotePowerParser
import kotlinx.serialization.json.JsonObject

/** The channel a power request goes through: sends one power message and closes the session it opened. */
interface PowerHandler {
    suspend fun dispatch(message: JsonObject): JsonObject

    suspend fun close()
}

/** The power actions the host offers now: its reply to [PowerRequests.buildAvailabilityRequest], checked by RemotePowerParser. */
suspend fun PowerHandler.requestPowerActions(request: JsonObject): Set<String> =
    RemotePowerParser.parseAvailability(dispatch(request)).actions
