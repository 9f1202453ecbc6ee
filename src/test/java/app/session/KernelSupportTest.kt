package app.session

import app.account.CryptoProviders
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KernelSupportTest {
    private val now = Instant.parse("2026-12-16T10:00:00Z")

    private fun message(vararg fields: Pair<String, String>) =
        JsonObject(fields.associate { (key, value) -> key to JsonPrimitive(value) } + ("version" to JsonPrimitive(1)))

    @Test
    fun signatureCoversTheMessageWithoutItsSignatureField() {
        val keys = KeyPairGenerator.getInstance("Ed25519", CryptoProviders.bouncyCastleProvider).generateKeyPair()
        val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
        val unsigned = message("type" to "HostDecision", "sessionId" to "s1")
        val signature = CryptoProviders.eD25519Signature.run {
            initSign(keys.private)
            update(KernelSupport.buildSigningInput(unsigned).toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        val signed = JsonObject(unsigned + ("signatureBase64" to JsonPrimitive(signature)))
        assertTrue(KernelSupport.verifySignature(signed, publicKey, null, null, now))
        assertFalse(KernelSupport.verifySignature(JsonObject(signed + ("sessionId" to JsonPrimitive("s2"))), publicKey, null, null, now))
        // A delegation is accepted only on HostDecision, Signal, Cancel and LeaseRenew, and with both device ids.
        val delegated = JsonObject(signed + ("hostServiceDelegation" to JsonObject(emptyMap())))
        assertFalse(KernelSupport.verifySignature(delegated, publicKey, null, "host", now))
    }

    @Test
    fun kernelMessagesAreVersionOneAndAtMost96KiB() {
        assertEquals("Signal", KernelSupport.parseKernelMessage("""{"version":1,"type":"Signal"}""")["type"]?.let { (it as JsonPrimitive).content })
        assertTrue(runCatching { KernelSupport.parseKernelMessage("""{"version":2}""") }.isFailure)
        assertTrue(runCatching { KernelSupport.parseKernelMessage("""{"version":1,"pad":"${"x".repeat(98_304)}"}""") }.isFailure)
    }

    @Test
    fun channelReadyMustExpireAfterNowAndNotAfterTheToken() {
        val ready = message(
            "type" to "ChannelReady", "requestId" to "hello_android", "channelId" to "channel_0001",
            "expiresAt" to "2026-12-16T10:05:00Z",
        ) + ("generation" to JsonPrimitive(0))
        KernelSupport.validateChannelReady(JsonObject(ready), Instant.parse("2026-12-16T10:05:00Z"), now)
        assertTrue(runCatching { KernelSupport.validateChannelReady(JsonObject(ready), Instant.parse("2026-12-16T10:04:59Z"), now) }.isFailure)
        assertTrue(runCatching { KernelSupport.validateChannelReady(JsonObject(ready + ("extra" to JsonPrimitive(1))), Instant.parse("2026-12-16T10:05:00Z"), now) }.isFailure)
    }
}
