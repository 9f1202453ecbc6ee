package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import account.PhoneLoginErrors
import account.PhoneLoginRateLimitedException
import account.PhoneLoginService

/**
 * The phone sign-in's code request: [receiver] is the PhoneLoginService, [input] the phone number, [context] the view
 * model and [timestamp] the attempt id it was started for.
 */
internal class ControllerUpdateCoroutine(
    private val mode: Int,
    private val timestamp: Long,
    private val receiver: Any?,
    private val input: Any,
    private val context: Any?
) {
    /**
     * Sends the sign-in code to the phone number [input] (mode 0).
     */
    suspend fun run(scope: Any?): Any {
        // Modes 1 to 3 were Compose's press and drag internals (clickable, draggable); the library runs its own.
        return connectToHost()
    }

    private suspend fun connectToHost(): Any {
        val service = receiver as PhoneLoginService
        val model = context as ControllerViewModel
        val host = input as String
        try {
            val response = service.sendVerificationCode(host)
            // A result is applied only if no newer request has changed model.phonePairAttemptId since
            // this one started; stale responses are dropped.
            if (timestamp == model.phonePairAttemptId) {
                model.phoneLoginRequest = response
                model.phoneLoginNumber = host
                // 600000 ms is ten minutes from now.
                model.phoneLoginDeadlineMillis = System.currentTimeMillis() + 600000
                // For example, "5551234567" is shown as "555 **** 4567".
                model.uiState.value = model.uiState.value.copy(
                    phoneLoginCodeStep = true,
                    phoneLoginMaskedNumber = host.take(3) + " **** " + host.takeLast(4)
                )
            }
        } catch (e: Exception) {
            // Only a rate-limit error carries a retry delay; other failures keep the current
            // resend time.
            val retry = (e as? PhoneLoginRateLimitedException)?.retryAfterSeconds
            if (timestamp == model.phonePairAttemptId) {
                val state = model.uiState.value
                val resendAt = if (retry == null) {
                    (model.uiState.value).phoneLoginResendAt
                } else {
                    // Keeps whichever resend time is later. For example, retry 30 gives now +
                    // 30000 ms unless a later time is already set.
                    maxOf(
                        (model.uiState.value).phoneLoginResendAt,
                        retry * 1000L + System.currentTimeMillis()
                    )
                }
                model.uiState.value = state.copy(
                    phoneLoginCodeStep = false,
                    phoneLoginMaskedNumber = "",
                    phoneLoginResendAt = resendAt,
                    phoneLoginError = PhoneLoginErrors.toErrorMessage(e)
                )
            }
        } finally {
            // Runs even for stale or failed requests, so loading is always cleared.
            model.uiState.value = model.uiState.value.copy(accountBusy = false)
        }
        return Unit
    }
}
