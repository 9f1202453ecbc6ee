package app.network

import app.errors.LanChannelException
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import lan.CacheEntry
import lan.LanProtocol
import lan.LanSecureChannel
import lan.ReplayWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The encrypted LAN channel frames, as a host on this machine opens and answers them. */
class LanChannelRequestTest {
    private val grant = "grant_" + "0123456789abcdef0123456789abcdef0123"
    private val token = "t".repeat(43)
    private val channel = LanSecureChannel(ByteArray(32) { 3 }, grant)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private var seen = ""

    private fun gcm(mode: Int, key: ByteArray, prefix: ByteArray, direction: String, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ByteArray(4) + prefix.copyOfRange(1, 9)))
            updateAAD(LanProtocol.aad(direction, prefix, grant))
            doFinal(data)
        }

    /** Starts a host that opens the request frame and answers 201 with [reply]; [tamper] flips a tag bit. */
    private fun host(reply: String, tamper: Boolean = false): String {
        server.createContext("/v1/remote/channel") { exchange ->
            val frame = exchange.requestBody.readBytes()
            val prefix = frame.copyOfRange(0, 9)
            val plain = gcm(Cipher.DECRYPT_MODE, channel.keys.c2sKey, prefix, "req", frame.copyOfRange(9, frame.size))
            val headerLength = ByteBuffer.wrap(plain, 0, 4).int
            seen = String(plain, 4, headerLength) + String(plain, 4 + headerLength, plain.size - 4 - headerLength) +
                exchange.requestHeaders.getFirst("X-Codow-Lan-Grant")
            val meta = "{\"status\":201,\"contentType\":\"application/json\"}".toByteArray()
            val body = ByteBuffer.allocate(4 + meta.size).putInt(meta.size).put(meta).array() + reply.toByteArray()
            val answer = prefix + gcm(Cipher.ENCRYPT_MODE, channel.keys.s2cKey, prefix, "res", body)
            if (tamper) answer[answer.size - 1] = (answer[answer.size - 1].toInt() xor 1).toByte()
            exchange.responseHeaders.add("Content-Type", "application/vnd.codow.lan-channel.v1")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        ReplayWindow.activeChannels[token] = CacheEntry(channel, Instant.now().plusSeconds(60))
        return "http://${server.address.address.hostAddress}:${server.address.port}/v1/remote/input/pointer?x=1"
    }

    private fun send(url: String) = runBlocking {
        LanChannelRequestCoroutine().sendRequest(token, "{\"x\":1}".toByteArray(), 1024, url, "post", "application/json", 5000, null)
    }

    @After
    fun stop() {
        server.stop(0)
        ReplayWindow.activeChannels.remove(token)
    }

    @Test
    fun requestTravelsSealedToTheChannelPathAndTheAnswerIsOpened() {
        val response = send(host("{\"ok\":true}"))
        assertEquals(201, response.status)
        assertEquals("{\"ok\":true}", response.body)
        assertEquals(
            "{\"method\":\"POST\",\"path\":\"/v1/remote/input/pointer?x=1\",\"contentType\":\"application/json\"}{\"x\":1}$grant",
            seen,
        )
        assertEquals(1L, channel.counter.get())
    }

    @Test
    fun answerWithABrokenTagIsRefused() {
        val url = host("{}", tamper = true)
        assertEquals("lan-channel-auth", assertThrows(LanChannelException::class.java) { send(url) }.code)
    }
}
