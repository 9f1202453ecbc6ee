package app.commerce

/** The server's answer to an order confirmation: membership active, or payment still pending. */
enum class ConfirmationStatus {
    ACTIVE,
    PENDING,
}
