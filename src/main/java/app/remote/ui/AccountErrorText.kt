package app.remote.ui

/**
 * An account error's text for the sign-in form: the message resource and its arguments. The resource ids are the
 * phone sign-in's own messages (PhoneLoginErrors); the choice of id per case is a guess.
 */
internal class AccountErrorText(private val id: Int, private val arguments: List<Any?> = emptyList()) {
    fun asError(): ActionItem = UiText(id, arguments)

    companion object {
        private const val GENERIC = 2131689580
        private const val UNAVAILABLE = 2131689596

        /** The text of a known account-service [code]; a self-set server ([custom]) is named in it. */
        fun forServerError(code: String, detail: Int?, backendName: String, custom: Boolean): AccountErrorText? =
            when (code) {
                "account-service-unavailable" -> AccountErrorText(UNAVAILABLE, if (custom) listOf(backendName) else emptyList())
                // The deletion waits on the SMS verification, as a login device's removal does (DeviceLoginHandler).
                "account-deletion-reauthentication-required" -> AccountErrorText(ResourceIds.resourceTwentyFour.id)
                else -> AccountErrorText(GENERIC, listOfNotNull(code, detail))
            }

        /** The text of a failure after sign-in (device directory, account state) that the server reported; else null. */
        fun forSetupFailure(e: Throwable, backendName: String, custom: Boolean): AccountErrorText? =
            (e as? account.ApiErrorException)?.takeIf { app.account.AccountErrorCodes.isKnown(it.code) }
                ?.let { forServerError(it.code, it.details, backendName, custom) }

        /** A plain notice of [e] beside the applied sign-in. */
        fun describe(e: Throwable): ActionItem = account.PhoneLoginErrors.toErrorMessage(e)
    }
}
