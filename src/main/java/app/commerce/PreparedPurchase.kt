/*
 * Pairs a provider product id with the WeChat app pay launch request built for it.
 */
package app.commerce

data class PreparedPurchase(
    val providerProductId: String,
    val request: WeChatAppPayLaunchRequest
) {
    override fun toString(): String =
        "MobilePreparedPurchase(providerProductId=$providerProductId, request=$request)"
}
