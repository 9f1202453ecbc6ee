/*
 * Carries the WeChat app payment fields, each validated on construction.
 */
package app.commerce

data class WeChatAppPayLaunchRequest(
    val orderId: String,
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
) {
    /**
     * If any field fails its check, the constructor throws IllegalArgumentException with that
     * message, so no instance can hold a bad field. For example, appId must be "wx" followed by 6
     * to 30 letters or digits, and a 9-digit timeStamp is rejected.
     */
    init {
        require(orderId.matches(Regex("^[A-Za-z0-9._:-]{8,192}$"))) { "invalid-wechat-order-id" }
        require(appId.matches(Regex("^wx[A-Za-z0-9]{6,30}$"))) { "invalid-wechat-app-id" }
        require(partnerId.matches(Regex("^[0-9]{6,32}$"))) { "invalid-wechat-partner-id" }
        require(prepayId.matches(Regex("^[A-Za-z0-9_=-]{8,192}$"))) { "invalid-wechat-prepay-id" }
        require(packageValue == "Sign=WXPay") { "invalid-wechat-package-value" }
        require(nonceStr.matches(Regex("^[A-Za-z0-9]{8,32}$"))) { "invalid-wechat-nonce" }
        require(timeStamp.matches(Regex("^[0-9]{10}$"))) { "invalid-wechat-timestamp" }
        require(sign.matches(Regex("^[A-Za-z0-9+/=]{40,1024}$"))) { "invalid-wechat-app-signature" }
    }

}
