package app.commerce

/** Outcome of confirming an order with the commerce server. */
enum class ConfirmResult {
    FULFILLED,
    PENDING,
    CLOSED,
}
