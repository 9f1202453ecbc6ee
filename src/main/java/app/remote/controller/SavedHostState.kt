package app.remote.controller

import app.commerce.MobilePurchasePresentation

/**
 * The purchase under way for [accountId], kept across a sign-out so the same account finds it again
 * (clearSessionOnViewModelScope). The third field's meaning is a guess: a notice to show with it; the sign-out passes null.
 */
data class SavedHostState(
    val accountId: String,
    val purchase: MobilePurchasePresentation,
    val notice: app.remote.ui.ActionItem?,
)
