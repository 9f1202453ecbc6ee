package app.commerce

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

/** The commerce session plumbing: one retry with a fresh token after a 401, and account stop codes. */
class SessionTokenManagerTest {
    @Test
    fun a401IsRetriedOnceWithAFreshTokenThatLaterCallsReuse() = runBlocking {
        val sent = mutableListOf<String>()
        val manager = SessionTokenManager({ "fresh-token" }, { })
        val request: suspend (String) -> PaymentHttpResponse = { token ->
            sent += token
            if (token == "stale-token") PaymentHttpResponse(401, "{}") else PaymentHttpResponse(200, "ok")
        }
        assertEquals(200, manager.executeWithRetry("stale-token", { it.statusCode }, { it.body }, request).statusCode)
        manager.executeWithRetry("stale-token", { it.statusCode }, { it.body }, request)
        assertEquals(listOf("stale-token", "fresh-token", "fresh-token"), sent)
    }

    @Test
    fun anAccountStopCodeEndsTheSessionInsteadOfRetrying() = runBlocking {
        val invalidated = mutableListOf<String>()
        val manager = SessionTokenManager({ fail("no refresh on a stop code"); null }, { invalidated += it })
        try {
            manager.executeWithRetry("token", { it.statusCode }, { it.body }) {
                PaymentHttpResponse(401, """{"error":{"code":"account-device-revoked"}}""")
            }
            fail("accepted a revoked device")
        } catch (e: InvalidReferralCodeException) {
            assertEquals("commerce-session-ended", e.code)
        }
        assertEquals(listOf("account-device-revoked"), invalidated)
    }
}
