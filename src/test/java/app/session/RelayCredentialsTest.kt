package app.session

import app.account.PublicTurnCredential
import java.time.Instant
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RelayCredentialsTest {
    private val now = Instant.parse("2026-01-01T10:00:00Z")

    private fun credential(issuedAt: String, expiresAt: String) = PublicTurnCredential(
        1, "turnauth", "publicsession_abcdefgh", "controller", "host", "eu", arrayListOf("turn:relay"),
        "user", "secret", issuedAt, expiresAt, null,
    )

    private fun valid(credential: PublicTurnCredential, sessionId: String = "publicsession_abcdefgh") =
        RelayCredentials.isStillValid(credential, sessionId, "controller", "host", now)

    @Test
    fun credentialNeedsThirtySecondsLeftAndNoLaterIssueThanThirtySecondsAhead() {
        assertTrue(valid(credential("2026-01-01T10:00:30Z", "2026-01-01T10:00:30Z")))
        assertFalse(valid(credential("2026-01-01T09:59:00Z", "2026-01-01T10:00:29Z")))
        assertFalse(valid(credential("2026-01-01T10:00:31Z", "2026-01-01T10:05:00Z")))
        assertFalse(valid(credential("2026-01-01T09:59:00Z", "2026-01-01T10:05:00Z"), sessionId = "publicsession_other123"))
    }
}
