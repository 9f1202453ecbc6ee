package app.remote.ui

/**
 * The page the account screen shows: the account itself, or one of the pages opened from it
 * (referral code, membership, login devices). The order of the constants is a guess.
 */
enum class LoginStep {
    ACCOUNT,
    REFERRAL,
    MEMBERSHIP,
    LOGIN_DEVICES,
}
