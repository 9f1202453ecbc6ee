package app.commerce

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The entitlement gate and the catalog checks of CommerceClient, against a local HTTP server. */
class CommerceClientTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val bodies = mutableMapOf<String, String>()

    init {
        server.createContext("/") { exchange ->
            val body = bodies[exchange.requestURI.path]
            val bytes = (body ?: "{}").toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun client() = CommerceClient(
        ProductCode("http://127.0.0.1:${server.address.port}"),
        { "session-token-0123456789abcdef" },
    )

    private fun serve(products: String, entitlement: String) {
        bodies["/v1/catalog"] = """{"schemaVersion":1,"products":$products}"""
        bodies["/v1/entitlements/me"] = """{"schemaVersion":1,"entitlement":$entitlement}"""
        bodies["/v1/resource-policy/me"] =
            """{"schemaVersion":1,"policy":{"entitlementCode":"personal","maxHosts":3,"maxConcurrentRemoteSessions":2}}"""
    }

    private fun failureCode(block: suspend () -> Unit): String? = try {
        runBlocking { block() }
        null
    } catch (e: InvalidReferralCodeException) {
        e.code
    }

    @Test
    fun entitlementGateAcceptsActiveAccessWithWindowAndRejectsAccessThatDisagreesWithStatus() {
        serve(
            "[]",
            """{"entitlementCode":"personal","status":"active","hasAccess":true,"validFrom":"2026-01-01T00:00:00.000Z",
               "validUntil":"2027-01-01T00:00:00.000Z","revision":4,"updatedAt":"2026-01-01T00:00:00.000Z"}""",
        )
        val snapshot = runBlocking { client().fetchCatalogAndEntitlement { } }
        assertTrue(snapshot.entitlement.hasAccess)
        assertEquals(EntitlementStatus.ACTIVE, snapshot.entitlement.status)
        assertEquals(3L, snapshot.resourcePolicy.maxHosts)

        // An expired entitlement that still claims access is refused.
        serve(
            "[]",
            """{"entitlementCode":"personal","status":"expired","hasAccess":true,"validFrom":"2026-01-01T00:00:00.000Z",
               "validUntil":"2027-01-01T00:00:00.000Z","revision":4,"updatedAt":"2026-01-01T00:00:00.000Z"}""",
        )
        assertEquals("invalid-commerce-entitlement-response", failureCode { client().fetchCatalogAndEntitlement { } })
    }

    @Test
    fun catalogWithUnexpectedKeysOrBadProductIsRejectedBeforeTheEntitlementIsRead() {
        var offered = false
        serve(
            """[{"provider":"wechat-app-pay","providerProductId":"pro.year","planId":"pro.annual","entitlementCode":"personal",
               "displayName":" Pro ","currency":"CNY","amountMinor":100}]""",
            "{}",
        )
        assertEquals("invalid-commerce-catalog-response", failureCode { client().fetchCatalogAndEntitlement { offered = true } })
        bodies["/v1/catalog"] = """{"schemaVersion":1,"products":[],"extra":1}"""
        assertEquals("invalid-commerce-catalog-response", failureCode { client().fetchCatalogAndEntitlement { offered = true } })
        assertFalse(offered)
    }
}
