package app.login

/** The QR-login requests LoginController makes; each answer is the screen's next state. */
interface LoginApi {
    suspend fun lookUp(loginId: String): LoginState

    suspend fun respond(loginId: String, action: LoginAction): LoginState
}
