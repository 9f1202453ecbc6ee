package app.feedback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProductFeedbackValidationTest {
    @Test
    fun bodyIsNormalizedThenMustBeNonEmptyAndAtMost4000CodePoints() {
        assertEquals("a\nb", normalizeProductFeedbackBody("  a\r\nb \r"))
        assertEquals(BodyLengthError.EMPTY, validateProductFeedbackBody(normalizeProductFeedbackBody(" \r\n ")))
        // Code points count, not chars: 4000 emoji are 8000 chars and still fit.
        val emoji = "\uD83D\uDE00".repeat(4000)
        assertNull(validateProductFeedbackBody(emoji))
        assertEquals(BodyLengthError.TOO_LONG, validateProductFeedbackBody(emoji + "a"))
    }

    @Test
    fun replyAddressIsOptionalButMustBeAWellFormedShortAddress() {
        assertTrue(isValidProductFeedbackEmail("", allowEmpty = true))
        assertFalse(isValidProductFeedbackEmail("", allowEmpty = false))
        assertTrue(isValidProductFeedbackEmail("me@mail.example.com", allowEmpty = false))
        assertFalse(isValidProductFeedbackEmail("me@localhost", allowEmpty = false))
        assertFalse(isValidProductFeedbackEmail("a".repeat(245) + "@mail.example", allowEmpty = false))
    }
}
