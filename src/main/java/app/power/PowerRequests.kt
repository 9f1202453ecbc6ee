package app.power

import com.obdavan.remote.controller.R
import D.k_2
import D5.A_2
import D5.z_2
import app.remote.ui.ResourceString

object PowerRequests {
    val defaultMessage: ResourceString = ResourceString(R.string.power_failure_unknown)
    val allowedActions: Set<String> = setOf("restart", "shutdown")

    /**
     * Any reason not listed here, including unknown ones, gets the state-changed message.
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

    fun buildRequest(type: String, operationId: String, action: String, prepareToken: String?): z_2 {
        // Any other type, or an action outside allowedActions, throws IllegalArgumentException.
        require(type in setOf("power.prepare", "power.commit", "power.status", "power.cancel"))
        require(action in allowedActions)
        // Only commit and cancel carry the token handed out by prepare.
        require((type == "power.commit" || type == "power.cancel") == (prepareToken != null))
        val builder = A_2(0)
        k_2.I(builder, "version", 1)
        k_2.J(builder, "type", type)
        k_2.J(builder, "sourceId", "screen:primary")
        k_2.J(builder, "operationId", operationId)
        k_2.J(builder, "action", action)
        // By the check above, only commit and cancel requests reach this branch.
        if (prepareToken != null) {
            k_2.J(builder, "prepareToken", prepareToken)
        }
        return builder.b()
    }

    /**
     * Carries no operationId, action or token, so it bypasses buildRequest's checks.
     */
    fun buildAvailabilityRequest(): z_2 {
        val builder = A_2(0)
        k_2.I(builder, "version", 1)
        k_2.J(builder, "type", "power.availability")
        k_2.J(builder, "sourceId", "screen:primary")
        return builder.b()
    }
}
