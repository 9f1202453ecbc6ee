package account

/**
 * Token endpoints of a login provider: a refresh goes to tokenPath, a revocation to
 * revocationPath, both under the account service base URL.
 */
data class ClientRegistration(
    val tokenPath: String,
    val revocationPath: String,
)

/**
 * The provider a stored session came from; value is its providerId. Only providers with a
 * challenge (token endpoints) can be refreshed or revoked here.
 */
enum class LoginState(val value: String, val challenge: ClientRegistration?) {
    AUTHING("authing", null),
    CODOW_PHONE_LOGIN(
        "codow-phone-login",
        ClientRegistration("/v1/account/phone-login/token", "/v1/account/phone-login/revoke"),
    );

    companion object {
        /** The state whose value matches, or AUTHING when none does. */
        @JvmStatic
        fun fromValue(value: String): LoginState = LoginStateLookup.fromValue(value)
    }
}
