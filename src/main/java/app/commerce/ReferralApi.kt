package app.commerce

/** The referral endpoints: the account's referral status, and binding a code. */
interface ReferralApi {
    suspend fun fetchStatus(): CommerceListener

    suspend fun redeem(code: String): Binding
}
