package app.remote.ui

import account.AccountDeviceRemovalNotice
import account.ApiErrorException
import account.DeviceListState
import com.obdavan.remote.controller.ControllerViewModel

/** An account failure that a device refresh met: the error code ([kind]), its text, and the host and session it hit. */
internal data class AccountFailureNotice(
    val kind: String,
    val text: ActionItem,
    val hostName: String?,
    val sessionActive: Boolean,
)

/** The notice of the account error [code] (AccountErrorText's text); null when the code has no text. */
internal fun buildAccountFailureNotice(code: String, detail: Int?, hostName: String?, sessionActive: Boolean): AccountFailureNotice? =
    AccountErrorText.forServerError(code, detail, "", false)?.let { AccountFailureNotice(code, it.asError(), hostName, sessionActive) }

/** Whether [e] says that this device was removed from the account (as DeviceLoginHandler checks it). */
internal fun ControllerViewModel.Companion.isAccountDeviceRemoved(e: Throwable): Boolean =
    e is ApiErrorException && e.code == "account-device-removed"

/** The removal that [e] carries; null when it carries none. */
internal fun ControllerViewModel.Companion.extractErrorDetail(e: Throwable): AccountDeviceRemovalNotice? =
    (e as? DeviceListState)?.failure?.removal
