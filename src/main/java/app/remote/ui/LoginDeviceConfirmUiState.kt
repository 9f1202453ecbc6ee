/*
 * Holds a login device confirmation target, with busy, error and retry state.
 */
package app.remote.ui

internal data class LoginDeviceConfirmUiState(
    val target: LoginDeviceTarget,
    val busy: Boolean,
    val error: LabelProvider?,
    val retry: Boolean,
)
