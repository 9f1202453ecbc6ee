package app.feedback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProductFeedbackSubmitRequestTest {
    private val envelope = ProductFeedbackEnvelope(FeedbackKind.SUGGESTION, "More keys", null, "android", "1.0.0", null)

    @Test
    fun requestIdMustBeALowerCaseUuidV4() {
        ProductFeedbackSubmitRequest("0f8fad5b-d9cb-469f-a165-70867728950e", envelope)
        for (id in listOf("0F8FAD5B-D9CB-469F-A165-70867728950E", "0f8fad5b-d9cb-169f-a165-70867728950e", "")) {
            val error = assertThrows(IllegalArgumentException::class.java) { ProductFeedbackSubmitRequest(id, envelope) }
            assertEquals("product-feedback-request-id-invalid", error.message)
        }
    }
}
