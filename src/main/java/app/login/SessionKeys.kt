package app.login

import app.account.HostBindingOffer

/** The signed-in requests of the login screen; LoginController offers them only when it has them. */
interface SessionKeys {
    /** Redeems the offer for this account; a failure is thrown. */
    suspend fun bindHost(offer: HostBindingOffer)

    /** Approves the login with the typed code and gives the screen's next state. */
    suspend fun approveLogin(loginId: String, code: String): LoginState
}
