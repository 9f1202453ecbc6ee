package app.remote.ui

/** Told when an account sign-in is applied (PhoneSignInContinuation). */
fun interface AccountSessionObserver {
    fun onSignedIn()
}
