package app.commerce

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Referral rules: codes are sent normalized, refusals map to their reason, and only a usable status offers binding. */
class ReferralRepositoryTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val replies = mutableMapOf<String, Pair<Int, String>>()
    private var sentBody = ""

    init {
        server.createContext("/") { exchange ->
            sentBody = exchange.requestBody.readBytes().decodeToString()
            val (status, body) = replies.getValue(exchange.requestURI.path)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private val repository = ReferralRepository(
        ProductCode("http://127.0.0.1:${server.address.port}"),
        { "session-token-0123456789abcdef" },
        { null },
        SessionTokenManager({ null }, { }),
    )

    @Test
    fun redeemSendsTheNormalizedCodeAndMapsRefusals() = runBlocking {
        replies["/app/v1/me/referral/bind"] = 409 to """{"error":{"code":"referral-self-referral"}}"""
        assertEquals(RefusedResult(DraftKind.SELF_REFERRAL), repository.redeem(" ab 12 c"))
        assertTrue(sentBody, sentBody.contains("\"code\":\"AB12C\""))
        replies["/app/v1/me/referral/bind"] = 500 to "{}"
        assertEquals(RefusedResult(DraftKind.UNAVAILABLE), repository.redeem("AB12C"))
    }

    @Test
    fun statusOffersBindingOnlyWithDaysLeftAndAPerkOnlyWithDays() = runBlocking {
        replies["/app/v1/me/referral"] = 200 to
            """{"schemaVersion":1,"available":true,"state":"can-bind","remainingDays":5,"perk":{"offered":true,"days":0}}"""
        assertEquals(CanBind(5, ReferralPerk(false, 0)), repository.fetchStatus())
        replies["/app/v1/me/referral"] = 200 to
            """{"schemaVersion":1,"available":true,"state":"can-bind","remainingDays":0}"""
        assertEquals(Absent, repository.fetchStatus())
    }
}
