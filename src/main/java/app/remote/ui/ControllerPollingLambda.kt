/*
 * invoke dispatches on variant and reads the same constructor slots differently in each branch, so
 * subject and target must hold the types that branch casts to, or invoke throws
 * ClassCastException. Every branch returns Unit except variant 2, which returns whatever
 * applyToggle returns.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import app.login.LoginController
import app.remote.login.LoginState
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException

/**
 * Coroutine bodies selected by [variant]: a delayed reveal, a periodic refresh, forwarding a
 * toggled value to the view model, and a login request whose result is published as state.
 */
class ControllerPollingLambda(private val variant: Int, private val label: String?, private val flag: Boolean, private val subject: Any?, private val target: Any?) {
    /**
     * Only variant 2 reads value; it defaults to flag, and the other variants ignore any argument
     * passed in.
     */
    suspend operator fun invoke(value: Boolean = flag): Any? {
        when (variant) {
            0 -> {
                if (!flag) return Unit
                val sent = subject as MutableState<Boolean>
                val show = target as MutableState<Boolean>
                // Returns early if the state was already sent or already shown, so the reveal
                // after 300 ms happens only when both are still false.
                if (sent.value || show.value) {
                    return Unit
                }
                delay(300)
                show.value = true
            }
            1 -> {
                if (!flag || !(subject as ControllerUiState).accountMode) return Unit
                delay(1500)
                val refresh = target as MutableState<() -> Unit>
                // The loop never exits on its own; it stops only when the coroutine is cancelled
                // during delay. Reading refresh.value on each pass picks up the latest lambda
                // stored there.
                while (true) {
                    refresh.value()
                    delay(30_000)
                }
            }
            2 -> return ControllerViewModel.applyToggle(subject as ControllerViewModel, label!!, value)
            else -> {
                val controller = subject as LoginController
                try {
                    val result = if (flag) {
                        val client = checkNotNull(controller.client)
                        client.sendAuthenticated(label!!)
                    } else {
                        controller.api.send(label!!)
                    }
                    controller.state.value = LoginState(result, controller.clock() + 1000L, null, false, false)
                } catch (cancelled: CancellationException) {
                    // Rethrown so that cancellation is not passed to applyFailure by the catch-all
                    // below.
                    throw cancelled
                } catch (cause: Throwable) {
                    LoginController.applyFailure(controller, cause, flag)
                }
            }
        }
        return Unit
    }
}
