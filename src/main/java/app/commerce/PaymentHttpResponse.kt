/*
 * Holds an HTTP status code together with the decoded response body text.
 */
package app.commerce

internal data class PaymentHttpResponse(
    val statusCode: Int,
    val body: String
) {
    override fun toString(): String =
        "MobilePaymentHttpResponse(status=$statusCode, body=$body)"
}
