package app.feedback

import org.junit.Assert.assertEquals
import org.junit.Test

class ProductFeedbackFormTest {
    private fun form(details: String, email: String, attempted: Boolean) =
        ProductFeedbackSubmissionState(
            draft = ProductFeedbackDraft(details = details, replyEmail = email),
            attempted = attempted,
            phase = SubmissionPhase.EDITING,
            notice = null,
            signedIn = true,
            serverBound = true,
            retryable = false,
            handoff = null,
            copied = null,
        )

    @Test
    fun formReportsOnlyAnOverlongBodyBeforeTheFirstAttempt() {
        assertEquals(DraftErrors(), form("", "not-an-address", attempted = false).validate())
        assertEquals(DraftErrors(BodyLengthError.TOO_LONG), form("a".repeat(4001), "", attempted = false).validate())
        assertEquals(
            DraftErrors(BodyLengthError.EMPTY, EmailError.INVALID),
            form("", "not-an-address", attempted = true).validate(),
        )
    }

    @Test
    fun anUnknownResultThatMayBeRetriedSaysSoAndAnAcceptedOneIsSettled() {
        val unknown = form("x", "", attempted = true).copy(phase = SubmissionPhase.UNKNOWN, retryable = true)
        assertEquals(FeedbackResources.STATUS_RETRYABLE, unknown.phaseText)
        assertEquals(FeedbackResources.STATUS_SETTLED, unknown.copy(phase = SubmissionPhase.ACCEPTED).phaseText)
    }
}
