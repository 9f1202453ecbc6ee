/*
 * Holds one immutable snapshot of a login-device verification flow. As a data class, it starts by
 * default at the SEND step with the REMOVE_DEVICE purpose, not busy and with no error.
 */
package app.remote.ui

internal data class LoginDeviceVerificationUiState(
    val target: LoginDeviceTarget,
    val step: VerificationStep = VerificationStep.SEND,
    val maskedPhone: String? = null,
    val resendAtMillis: Long = 0L,
    val busy: Boolean = false,
    val error: ActionItem? = null,
    val codeLocked: Boolean = false,
    val purpose: VerificationPurpose = VerificationPurpose.REMOVE_DEVICE,
    val phoneEntry: Boolean = false,
    val phoneHint: String? = null,
    val phoneError: ActionItem? = null,
)

/** The name the verification sheet's composables give this state (LoginDevicesKt). */
internal typealias DeviceVerificationUiState = LoginDeviceVerificationUiState
