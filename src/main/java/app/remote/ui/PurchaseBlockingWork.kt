package app.remote.ui

import app.commerce.MobilePurchasePresentation
import app.commerce.ProviderStatus

/** Whether a checkout is between its order and its result (a sign-out then ends with the purchase notice). */
internal fun MobilePurchasePresentation.hasBlockingWork(): Boolean = phase in setOf(
    ProviderStatus.CREATING_ORDER,
    ProviderStatus.AWAITING_PRICE_CONFIRMATION,
    ProviderStatus.AWAITING_PROVIDER,
    ProviderStatus.CONFIRMING,
    ProviderStatus.PENDING,
)
