package app.account

/**
 * Phase of the stored account session, as AccountSessionTransitions moves it.
 */
enum class AccountSessionState {
    ACTIVE,
    REFRESH_REQUIRED,
    REFRESHING,
    RECOVERY_REQUIRED,
    SIGNED_OUT,
    UNAVAILABLE,
}
