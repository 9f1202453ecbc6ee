/*
 * Pairs a request id with an envelope, throwing IllegalArgumentException when the id doesn't fully
 * match requestIdRegex.
 */
package app.feedback

internal data class ProductFeedbackSubmitRequest(
    val requestId: String,
    val envelope: ProductFeedbackEnvelope,
) {
    init {
        require(ProductFeedbackValidation.requestIdRegex.matches(requestId)) {
            "product-feedback-request-id-invalid"
        }
    }
}
