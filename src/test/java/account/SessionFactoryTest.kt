package account

import org.junit.Assert.assertEquals
import org.junit.Test

class SessionFactoryTest {
    private fun refreshAfter(accessExpiresAt: String) = SessionFactory.buildSession(
        OidcTokenSet("a", "r".repeat(43), "2026-01-01T12:00:00.000Z", accessExpiresAt, "2026-04-01T12:00:00.000Z"),
        "account_abcdefgh", LoginState.CODOW_PHONE_LOGIN, "session_abcdefgh", "2026-04-01T12:00:00.000Z",
    ).refreshAfter

    @Test
    fun refreshIsDueOneMinuteBeforeAccessExpiryButNotWithinThirtySecondsOfIssue() {
        assertEquals("2026-01-01T12:04:00.000Z", refreshAfter("2026-01-01T12:05:00.000Z"))
        assertEquals("2026-01-01T12:00:30.000Z", refreshAfter("2026-01-01T12:00:45.000Z"))
    }
}
