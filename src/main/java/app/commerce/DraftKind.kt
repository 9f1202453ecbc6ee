package app.commerce

/** Why a referral code was refused; ReferralHelper.mapResponse maps the server's error codes here. */
enum class DraftKind {
    CODE_NOT_FOUND,
    SELF_REFERRAL,
    DISABLED,
    ALREADY_BOUND,
    WINDOW_EXPIRED,
    RATE_LIMITED,
    UNAVAILABLE,
}
