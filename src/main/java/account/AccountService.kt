package account

/**
 * The session calls SessionManager makes on the account service: refresh a session's tokens and
 * revoke its refresh credential at the provider's token endpoints.
 */
interface AccountService {
    suspend fun refreshSession(challenge: ClientRegistration, refreshCredential: String): SessionEvent

    suspend fun logOut(challenge: ClientRegistration, refreshCredential: String)
}
