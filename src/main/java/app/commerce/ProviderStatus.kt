package app.commerce

/**
 * Checkout phase of one payment provider. MobilePurchasePresentation.isEligibleForPurchase keys
 * on the declaration order (READY = 1, CANCELLED = 8, FAILED = 9), so keep it.
 */
enum class ProviderStatus {
    NOT_CONFIGURED,
    READY,
    CREATING_ORDER,
    AWAITING_PRICE_CONFIRMATION,
    AWAITING_PROVIDER,
    CONFIRMING,
    PENDING,
    COMPLETED,
    CANCELLED,
    FAILED,
    CLOSED,
    UNAVAILABLE,
}
