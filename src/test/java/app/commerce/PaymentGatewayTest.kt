package app.commerce

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** WeChat order preparation: a 201 with a well-formed launch request, and a 409 for an order in progress. */
class PaymentGatewayTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var reply = 201 to "{}"
    private var idempotencyKey: String? = null

    init {
        server.createContext("/v1/mobile-payments/wechat-app-pay/prepare") { exchange ->
            idempotencyKey = exchange.requestHeaders.getFirst("Idempotency-Key")
            val bytes = reply.second.toByteArray()
            exchange.sendResponseHeaders(reply.first, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private val gateway = PaymentGateway(
        ProductCode("http://127.0.0.1:${server.address.port}"),
        { "session-token-0123456789abcdef" },
    )

    private fun failureCode(block: suspend () -> Unit): String? = try {
        runBlocking { block() }
        null
    } catch (e: InvalidReferralCodeException) {
        e.code
    }

    @Test
    fun preparedWechatOrderIsCheckedAndAnOrderInProgressIsReported() {
        reply = 201 to """{"schemaVersion":1,"purchase":{"provider":"wechat-app-pay","orderId":"order-0001",
            "providerProductId":"pro.year","launch":{"appId":"wx12345678","partnerId":"1234567","prepayId":"prepay-0001",
            "packageValue":"Sign=WXPay","nonceStr":"abcdefgh1","timeStamp":"1767225600","sign":"${"A".repeat(40)}"}}}"""
        val prepared = runBlocking { gateway.prepareWechatPayment("pro.year", "request-key-1") }
        assertEquals("order-0001", prepared.request.orderId)
        assertEquals("request-key-1", idempotencyKey)

        reply = 409 to """{"schemaVersion":1,"error":{"code":"purchase-in-progress","message":"busy"}}"""
        assertEquals("purchase-in-progress", failureCode { gateway.prepareWechatPayment("pro.year", "request-key-2") })
    }
}
