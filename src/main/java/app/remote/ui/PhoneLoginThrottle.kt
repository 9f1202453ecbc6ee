package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel

/** The phone sign-in's resend cooldown (ControllerUiState.phoneLoginResendAt); a sign-in lifts it. */
internal class PhoneLoginThrottle(private val viewModel: ControllerViewModel) {
    fun reset() {
        viewModel.uiState.value = viewModel.uiState.value.copy(phoneLoginResendAt = 0L)
    }
}
