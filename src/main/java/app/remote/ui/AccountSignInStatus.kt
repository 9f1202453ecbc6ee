package app.remote.ui

/** The sign-in state that an account notice reports (AccountNotice.signInStatus); the values are a guess. */
enum class SignInStatus { SIGNED_IN, SIGNED_OUT }
