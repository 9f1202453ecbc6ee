package app.account

/** How the account provider runs; a local-only provider is never signed in. */
enum class AccountMode(val wire: String) {
    LOCAL_ONLY("local-only"),
    ACCOUNT("account"),
}

/** Sign-in status in an account snapshot. */
enum class AccountStatus(val wire: String) {
    SIGNED_IN("signed-in"),
    SIGNED_OUT("signed-out"),
}
