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

/** The power channel under the name the session's power lane uses (ControllerCoroutine2 kind 3). */
typealias PowerClient = PowerHandler

/** Sends one power message and returns the host's reply: [PowerHandler.dispatch] under its caller's name. */
suspend fun PowerHandler.send(message: JsonObject): JsonObject = dispatch(message)
