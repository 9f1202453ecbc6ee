package app.remote.ui

import account.LoginDevicesResponse

/**
 * The login-device page: the loaded list, the remove-confirm dialog, the phone verification that removal may need,
 * and a toast; [toastRevision] (a Long, as the page hands it back to consumeLoginDevicesToast) goes up with each toast so that the same text shows again.
 */
internal data class LoginDevicesUiState(
    val loading: Boolean = false,
    val list: LoginDevicesResponse? = null,
    val listFailed: Boolean = false,
    val verifiedUntil: String? = null,
    val confirm: LoginDeviceConfirmUiState? = null,
    val verification: LoginDeviceVerificationUiState? = null,
    val toast: ActionItem? = null,
    val toastRevision: Long = 0L,
    /** When the list may be refreshed again (ISO-8601); null while nothing holds a refresh back. */
    val nextRefreshAt: String? = null,
)
