package app.login

import app.account.HostBindingOffer
import app.remote.ui.ActionItem

/**
 * The QR-login / host-binding screen state that LoginController publishes; the Java states
 * (BindingWaiting, CodeEntry) implement it under its older name Host.
 */
typealias LoginState = Host

/** A QR login id is being looked up. */
data object Loading : Host

/** A typed login code is being checked. */
data object Submitting : Host

/**
 * A scanned login waits for the user's decision. action is the decision already sent (input is
 * ignored until the answer replaces this state); confirming stays locked before enabledAt
 * (milliseconds); when the desktop needs extra confirmation, showAcknowledgement raises the
 * prompt and acknowledged records the user's acknowledgement.
 */
data class Confirming(
    val scan: QrLoginScan,
    val action: LoginAction?,
    val enabledAt: Long,
    val acknowledged: Boolean,
    val showAcknowledgement: Boolean,
) : Host

/** A request failed with kind; retry tells whether the last request may be repeated. */
data class Failed(
    val kind: LoginError,
    val retry: Boolean,
    val message: ActionItem? = null,
) : Host

/** A host binding offer is being redeemed; bound turns true once the host is bound. */
data class Binding(
    val offer: HostBindingOffer,
    val bound: Boolean,
) : Host

/**
 * The service took the user's decision on a scanned login or TV pairing (action: confirmed or
 * denied); the screen shows its outcome.
 */
data class Approved(
    val scan: QrLoginScan,
    val action: LoginAction,
) : Host
