/*
 * Turns phone-login failures into message resources and normalizes typed phone numbers.
 * toErrorMessage checks for a rate-limit wait first, then maps the exception message to a
 * resource, and last swaps in a clock-skew message for some errors when server and device clocks
 * disagree.
 */
package account

import app.network.ServerClock
import app.remote.ui.ClockMessages
import app.remote.ui.ResourceString

object PhoneLoginErrors {
    fun toErrorMessage(error: Throwable): ResourceString {
        // Skew counts as invalid at 60 seconds or more in either direction, e.g. a server time
        // 75000 ms ahead of the device.
        val serverClockInvalid =
            kotlin.math.abs(ServerClock.now().toEpochMilli() - System.currentTimeMillis()) >= 60_000L
        val retryAfterSeconds = (error as? PhoneLoginRateLimitedException)?.retryAfterSeconds
        if (retryAfterSeconds != null) {
            return if (retryAfterSeconds > 60) {
                // Rounds up to whole minutes: 61 seconds gives 2, 120 gives 2, 121 gives 3; a wait
                // of exactly 60 stays in seconds.
                val minutes = (retryAfterSeconds + 59) / 60
                ResourceString(
                    2131689584,
                    listOf(minutes),
                )
            } else {
                ResourceString(
                    2131689585,
                    listOf(retryAfterSeconds),
                )
            }
        }
        // A null or unlisted message falls to the generic resource in the else branch.
        val message = error.message
        val resource = when (message) {
            "phone-login-network" -> ResourceString(2131689581)
            "phone-login-expired" -> ResourceString(2131689576)
            "phone-login-invalid-number" -> ResourceString(2131689578)
            "phone-login-invalid-code" -> ResourceString(2131689577)
            "phone-login-rate-limited" -> ResourceString(2131689583)
            "phone-login-unavailable" -> ResourceString(2131689596)
            "phone-login-sms-unavailable" -> ResourceString(2131689595)
            "phone-login-send-rejected" -> ResourceString(2131689588)
            "phone-login-code-rejected" -> ResourceString(2131689571)
            "phone-login-signin-rejected" -> ResourceString(2131689592)
            "phone-login-account-deleting" -> ResourceString(2131689568)
            "phone-login-invalid-response" -> ResourceString(2131689579)
            else -> ResourceString(2131689580)
        }
        // The clock message replaces only the expired and network resources; others pass through
        // even when skewed.
        return if (serverClockInvalid && (message == "phone-login-expired" || message == "phone-login-network")) {
            ClockMessages.clockSkew
        } else {
            resource
        }
    }

    /**
     * Rejects raw input over 32 characters, strips spaces and hyphens, drops one leading +86, then
     * requires 11 digits starting with 1 and a second digit from 3 to 9; e.g. "+86 139-0000-0000"
     * gives "13900000000", and any failure throws IllegalArgumentException with the invalid-number
     * code.
     */
    fun normalizePhoneNumber(input: String): String =
        input
            .also { raw ->
                require(raw.length <= 32) {
                    "phone-login-invalid-number"
                }
            }
            .replace(" ", "")
            .replace("-", "")
            .removePrefix("+86")
            .also { value ->
                require(value.matches(Regex("^1[3-9][0-9]{9}$"))) {
                    "phone-login-invalid-number"
                }
            }
}
