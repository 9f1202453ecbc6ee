package app.account

import org.junit.Assert.assertEquals
import org.junit.Test

class AccountSessionTransitionsTest {
    private val record = AccountSessionSecretRecord(
        1, "codow-phone-login", "account_abcdefgh", "session_abcdefgh", "r".repeat(43),
        "2026-01-01T00:00:00.000Z", "2026-01-01T00:59:00.000Z", "2026-01-01T01:00:00.000Z",
        "2026-01-01T00:00:00.000Z",
    )

    @Test
    fun expiryWinsOverRefreshDue() {
        fun phaseAt(time: String) = AccountSessionTransitions.evaluateSession(record, time).phase
        assertEquals(AccountSessionState.ACTIVE, phaseAt("2026-01-01T00:58:59.999Z"))
        assertEquals(AccountSessionState.REFRESH_REQUIRED, phaseAt("2026-01-01T00:59:00.000Z"))
        assertEquals(AccountSessionState.RECOVERY_REQUIRED, phaseAt("2026-01-01T01:00:00.000Z"))
    }
}
