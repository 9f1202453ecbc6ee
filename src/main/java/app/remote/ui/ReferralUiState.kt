/*
 * An immutable state holder. Its defaults are: no account, InitialStatus, not submitting, no error
 * and entry shown.
 */
package app.remote.ui

import app.commerce.CommerceListener
import app.commerce.DraftKind
import app.commerce.checkout.InitialStatus

data class ReferralUiState(
    val accountId: String? = null,
    val status: CommerceListener = InitialStatus,
    val submitting: Boolean = false,
    val error: DraftKind? = null,
    val entryHidden: Boolean = false,
)
