package app.commerce

/** Referral status: the window for binding a referral code has passed. */
object Expired : CommerceListener
