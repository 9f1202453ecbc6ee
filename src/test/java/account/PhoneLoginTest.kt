package account

import app.remote.ui.ResourceString
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class PhoneLoginTest {
    private var status = 200
    private var reply = ""
    private var calls = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            calls++
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val client = AccountClient("http://127.0.0.1:${server.address.port}/") { ClientInfo("instance", null, null) }
    private val phoneLogin = LoginState.CODOW_PHONE_LOGIN.challenge!!

    @After
    fun stop() = server.stop(0)

    private fun rejected(block: () -> Unit): String? = try {
        block()
        fail("accepted")
        null
    } catch (e: IllegalArgumentException) {
        e.message
    }

    @Test
    fun phoneNumberDropsSeparatorsAndCountryCodeAndMustBeAMainlandMobile() {
        assertEquals("13800138000", PhoneLoginErrors.normalizePhoneNumber("+86 138-0013-8000"))
        for (bad in listOf("12800138000", "1380013800", "+1 13800138000", " ".repeat(22) + "13800138000")) {
            assertEquals("phone-login-invalid-number", rejected { PhoneLoginErrors.normalizePhoneNumber(bad) })
        }
    }

    @Test
    fun codeMustBeSixDigitsAndRequestIdWellFormedBeforeAnythingIsSent() = runBlocking {
        val requestId = "plr_" + "a".repeat(43)
        for (code in listOf("12345", "1234567", "12a456", "１２３４５６")) {
            assertEquals("phone-login-invalid-code", rejected { runBlocking { client.verifyPhoneCode(requestId, "13800138000", code) } })
        }
        assertEquals("phone-login-expired", rejected { runBlocking { client.verifyPhoneCode("plr_short", "13800138000", "123456") } })
        assertEquals(0, calls)
    }

    @Test
    fun rateLimitWaitsOverAMinuteRoundUpToWholeMinutes() {
        assertEquals(ResourceString(2131689585, listOf(60)), PhoneLoginErrors.toErrorMessage(PhoneLoginRateLimitedException(60)))
        assertEquals(ResourceString(2131689584, listOf(2)), PhoneLoginErrors.toErrorMessage(PhoneLoginRateLimitedException(61)))
        assertEquals(ResourceString(2131689584, listOf(3)), PhoneLoginErrors.toErrorMessage(PhoneLoginRateLimitedException(121)))
    }

    @Test
    fun onlyInvalidGrantOrAMissingEndpointEndsTheSession() = runBlocking {
        status = 400; reply = """{"error":"invalid_grant","codow_error":"codow-session-revoked"}"""
        assertEquals(Ended("codow-session-revoked"), client.refreshSession(phoneLogin, "r".repeat(24)))
        reply = """{"error":"invalid_grant"}"""
        assertEquals(Ended("codow-session-invalid"), client.refreshSession(phoneLogin, "r".repeat(24)))
        status = 404; reply = ""
        assertEquals(Ended("codow-session-endpoint-not-found"), client.refreshSession(phoneLogin, "r".repeat(24)))
        for ((code, body) in listOf(400 to """{"error":"invalid_request"}""", 503 to "", 200 to "{}")) {
            status = code; reply = body
            assertEquals(DeferredEvent, client.refreshSession(phoneLogin, "r".repeat(24)))
        }
    }

    @Test
    fun refreshedTokensLiveExpiresInSecondsAndTheRefreshTokenNinetyDays() = runBlocking {
        fun tokens(expiresIn: String) =
            """{"access_token":"${"a".repeat(32)}","refresh_token":"${"r".repeat(24)}","token_type":"bearer","expires_in":$expiresIn}"""
        reply = tokens("3600")
        val event = client.refreshSession(phoneLogin, "r".repeat(24)) as Refreshed
        val issued = Instant.parse(event.tokens.issuedAt)
        assertEquals(Duration.ofHours(1), Duration.between(issued, Instant.parse(event.tokens.accessTokenExpiresAt)))
        assertEquals(Duration.ofDays(90), Duration.between(issued, Instant.parse(event.tokens.refreshTokenExpiresAt)))
        for (bad in listOf("0", "86401", "\"3600\"")) {
            reply = tokens(bad)
            assertTrue(bad, client.refreshSession(phoneLogin, "r".repeat(24)) is DeferredEvent)
        }
    }
}
