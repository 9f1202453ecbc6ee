/*
 * Builds the JSON messages sent to the power host and maps host failure reasons to user-facing
 * strings. Each request carries version 1 and a fixed source id. Prepare, commit, status and
 * cancel requests add an operation id and an action, while the availability request carries
 * neither. buildRequest checks its arguments before building, so a bad combination throws
 * IllegalArgumentException instead of producing a message.
 */
package app.power

import com.obdavan.remote.controller.R
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import app.remote.ui.ResourceString

object PowerRequests {
    val defaultMessage: ResourceString = ResourceString(R.string.power_failure_unknown)
    val allowedActions: Set<String> = setOf("restart", "shutdown")

    /**
     * Groups the known reasons into three messages. Any other reason, such as an empty one or
     * "timeout", falls to the state-changed message rather than to defaultMessage.
     */
    fun failureMessage(reason: String): ResourceString =
        when (reason) {
            "journal-unavailable",
            "system-not-ready",
            "shutdown-in-progress",
            "operation-conflict"
                -> ResourceString(R.string.power_failure_retry_later)

            "permission-denied",
            "capability-required"
                -> ResourceString(R.string.power_failure_host_permission)

            "unsupported"
                -> ResourceString(R.string.power_failure_unsupported)

            else
                -> ResourceString(R.string.power_failure_state_changed)
        }

    fun buildRequest(type: String, operationId: String, action: String, prepareToken: String?): JsonObject {
        // The type and action checks run first, so an unknown type or an action outside
        // allowedActions throws before any JSON is built.
        require(type in setOf("power.prepare", "power.commit", "power.status", "power.cancel"))
        require(action in allowedActions)
        // Only commit and cancel carry the token handed out by prepare.
        require((type == "power.commit" || type == "power.cancel") == (prepareToken != null))
        return buildJsonObject {
            put("version", 1)
            put("type", type)
            put("sourceId", "screen:primary")
            put("operationId", operationId)
            put("action", action)
            if (prepareToken != null) {
                put("prepareToken", prepareToken)
            }
        }
    }

    /** [buildRequest] in the argument order of the power lane (ControllerCoroutine2 kind 3). */
    fun build(type: String, action: String, operationId: String, prepareToken: String?): JsonObject =
        buildRequest(type, operationId, action, prepareToken)

    fun buildAvailabilityRequest(): JsonObject {
        return buildJsonObject {
            put("version", 1)
            put("type", "power.availability")
            put("sourceId", "screen:primary")
        }
    }
}
