package app.login

/** The user's answer to a scanned login: the same decision that QrLoginApi sends. */
typealias LoginAction = QrDecision
