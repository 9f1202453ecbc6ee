package app.account

/**
 * The account service's error codes that get their own text naming the server (AccountErrorText.forServerError);
 * any other code gets the phone sign-in's own message. The set is a guess from the codes the account clients throw.
 */
object AccountErrorCodes {
    private val known = setOf(
        "account-service-unavailable",
        "account-session-required",
        "account-session-ended",
        "account-deletion-pending",
    )

    fun isKnown(code: String): Boolean = code in known
}
