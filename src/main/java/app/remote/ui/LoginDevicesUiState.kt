package app.remote.ui

import account.LoginDevicesResponse

/**
 * The login-device page: the loaded list, the remove-confirm dialog, the phone verification that removal may need,
 * and a toast; [toastRevision] goes up with each toast so that the same text shows again.
 */
internal data class LoginDevicesUiState(
    val loading: Boolean = false,
    val list: LoginDevicesResponse? = null,
    val listFailed: Boolean = false,
    val verifiedUntil: String? = null,
    val confirm: LoginDeviceConfirmUiState? = null,
    val verification: LoginDeviceVerificationUiState? = null,
    val toast: ActionItem? = null,
    val toastRevision: Int = 0,
)
