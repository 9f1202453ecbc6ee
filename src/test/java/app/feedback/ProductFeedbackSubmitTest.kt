package app.feedback

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test

class ProductFeedbackSubmitTest {
    private class Transport : FeedbackTransport {
        val tokens = mutableListOf<String>()
        val reply = CompletableDeferred<FeedbackSubmissionResult>()

        override suspend fun submit(request: ProductFeedbackSubmitRequest, token: String): FeedbackSubmissionResult {
            tokens += token
            return reply.await()
        }

        override suspend fun fetchResult(requestId: String, token: String): FeedbackSubmissionResult = error("unused")
    }

    private val request =
        ProductFeedbackSubmitRequest(
            "0f8fad5b-d9cb-469f-a165-70867728950e",
            ProductFeedbackEnvelope(FeedbackKind.SUGGESTION, "text", null, "android", "1.0", null),
        )

    private fun form(transport: Transport, key: () -> String?): ProductFeedbackViewModel {
        val repository = SanitizedProductFeedbackRepository(transport) { key()?.let { "token-of-$it" } }
        return ProductFeedbackViewModel(CoroutineScope(Dispatchers.Unconfined), repository, TransportSubmitter(transport, repository), key)
    }

    @Test
    fun acceptedFeedbackIsSentWithTheAccountTokenAndClearsTheForm() {
        val transport = Transport()
        val viewModel = form(transport) { "account-a" }
        viewModel.submit(request, SubmitOperation.SUBMIT, viewModel.state.value.copy(draft = ProductFeedbackDraft(details = "text")))
        assertEquals(SubmissionPhase.SUBMITTING, viewModel.state.value.phase)
        transport.reply.complete(FeedbackSubmissionResult(FeedbackSubmissionStatus.ACCEPTED, false))
        assertEquals(listOf("token-of-account-a"), transport.tokens)
        assertEquals(SubmissionPhase.ACCEPTED, viewModel.state.value.phase)
        assertEquals(ProductFeedbackDraft(), viewModel.state.value.draft)
    }

    @Test
    fun aResultArrivingAfterTheAccountChangedDoesNotLand() {
        val transport = Transport()
        var account = "account-a"
        val viewModel = form(transport) { account }
        viewModel.submit(request, SubmitOperation.SUBMIT, viewModel.state.value)
        account = "account-b"
        transport.reply.complete(FeedbackSubmissionResult(FeedbackSubmissionStatus.ACCEPTED, false))
        assertEquals(SubmissionPhase.EDITING, viewModel.state.value.phase)
    }
}
