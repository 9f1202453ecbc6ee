package app.commerce

/** What a payment app reported back for one order. */
enum class PayOutcome {
    ACCEPTED,
    CANCELLED,
    FAILED,
}
