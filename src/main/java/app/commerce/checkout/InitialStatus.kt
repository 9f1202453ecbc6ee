package app.commerce.checkout

import app.commerce.CommerceListener

/** Referral status before the first status fetch has answered: ReferralUiState's starting status. */
object InitialStatus : CommerceListener
