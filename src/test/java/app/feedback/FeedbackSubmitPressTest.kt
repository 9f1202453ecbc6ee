package app.feedback

import android.app.Application
import android.content.Intent
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.test.core.app.ApplicationProvider
import app.remote.ui.DeferredAction
import app.remote.ui.SupportActionHandler
import app.validation.ValidationRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The feedback sheet's submit press (FeedbackFlowRowContent's DeferredAction, kind 5) on the mail path. */
@RunWith(RobolectricTestRunner::class)
class FeedbackSubmitPressTest {
    private object NoServer : FeedbackTransport {
        override suspend fun submit(request: ProductFeedbackSubmitRequest, token: String): FeedbackSubmissionResult = error("unused")

        override suspend fun fetchResult(requestId: String, token: String): FeedbackSubmissionResult = error("unused")
    }

    @Test
    fun aValidDraftIsHandedToTheMailAppAndItsOutcomeLandsInTheForm() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val feedback =
            ProductFeedbackViewModel(
                CoroutineScope(Dispatchers.Unconfined), SanitizedProductFeedbackRepository(NoServer) { null }, UnavailableSubmitter,
            ) { null }
        feedback.state.value = feedback.state.value.copy(draft = ProductFeedbackDraft(details = "The cursor lags."))
        var cleared = false
        val focus =
            object : FocusManager {
                override fun clearFocus(force: Boolean) {
                    cleared = true
                }

                override fun moveFocus(focusDirection: FocusDirection): Boolean = false
            }
        val press =
            DeferredAction(
                feedback, ValidationRules("support@example.com", "Feedback"), focus, SupportActionHandler(app, 3),
                FocusRequester(), FocusRequester(), 5,
            )
        press()
        assertTrue(cleared)
        assertEquals(FeedbackOutcome.HANDED_TO_MAIL_APP, feedback.state.value.outcome)
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@example.com", mail.dataString)
    }
}
