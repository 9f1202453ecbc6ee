package app.login

/**
 * The status line of the QR scan screen: the scanned login waits for the desktop's confirmation,
 * or the scanned code is no longer valid. The scan overlay maps the ordinal onto its text.
 */
enum class LoginStatus {
    AWAITING_DESKTOP,
    CODE_INVALID,
}
