package app.session

import kotlinx.serialization.json.JsonObject

/**
 * Checks of a service command before it is framed ([sendRequest]), beside [ServiceMessages]' lane mapping.
 */

/** A payload must be a well-formed request of its lane; an unknown lane or operation fails as in [ServiceMessages.mapLaneToService]. */
internal fun ServiceMessages.validatePayload(payload: JsonObject, lane: String) {
    mapLaneToService(payload, lane)
}

/**
 * Lanes whose commands carry no source epoch: preview and terminal (their callers pass none) and transfer, which is
 * not bound to the displayed source. Clipboard, composition and power act on the shown source and need its epoch.
 */
internal fun ServiceMessages.forbidsSourceEpoch(lane: String): Boolean = lane in setOf("preview", "terminal", "transfer")
