/*
 * Wraps the account client in two-step phone sign-in, where the Codow from sending a code carries
 * the request id for verification.
 */
package account

class PhoneLoginService(private val api: AccountClient) {
    /**
     * The AuthPlaceholder (legacy endpoint) result becomes an IllegalArgumentException "phone-login-unavailable",
     * never a Codow.
     */
    suspend fun sendVerificationCode(phone: String): Codow = when (val r = api.requestPhoneCode(phone)) {
        is Sent -> Codow(r.requestId)
        else -> throw IllegalArgumentException("phone-login-unavailable")
    }

    /**
     * Tokens are always tagged CODOW_PHONE_LOGIN.
     */
    suspend fun submitVerificationCode(codow: Codow, phone: String, code: String): SignedIn {
        val tokens = api.verifyPhoneCode(codow.requestId, phone, code)
        return SignedIn(tokens, LoginState.CODOW_PHONE_LOGIN)
    }

    companion object
}
