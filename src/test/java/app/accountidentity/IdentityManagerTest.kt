package app.accountidentity

import androidx.test.core.app.ApplicationProvider
import app.account.CryptoCodec
import app.account.CryptoProviders
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import java.security.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityManagerTest {
    private val pair = KeyPairGenerator.getInstance("Ed25519", CryptoProviders.bouncyCastleProvider).generateKeyPair()
    private val spki = CryptoCodec.encodeBase64(pair.public.encoded)
    private val identity = DeviceIdentityPublic(
        1, "device_abcdefgh", "Phone", "android", "1.0.38", listOf("controller"), "ed25519",
        spki, CryptoCodec.sha256Base64Url(pair.public.encoded), "2026-01-01T00:00:00.000Z", "2026-01-01T00:00:00.000Z",
    )

    private fun rejected(candidate: DeviceIdentityPublic): String? =
        try {
            IdentityManager.validateIdentity(candidate)
            null
        } catch (e: IllegalArgumentException) {
            e.message
        }

    @Test
    fun onlyAControllerIdentityWithItsOwnFingerprintIsAccepted() {
        assertEquals(null, rejected(identity))
        assertEquals("identity-platform", rejected(identity.copy(platform = "ios")))
        assertEquals("identity-id", rejected(identity.copy(deviceId = "device_short")))
        assertEquals("identity-role", rejected(identity.copy(roles = listOf("controller", "host"))))
        assertEquals("identity-fingerprint", rejected(identity.copy(publicKeyFingerprintSha256 = "x".repeat(43))))
    }

    @Test
    fun signaturesCoverTheUtf8PayloadOfOneByteTo512KiB() {
        val manager = IdentityManager(ApplicationProvider.getApplicationContext())
        val keys = DeviceKeySource(identity, pair.private)
        val signature = IdentityManager.signPayload(manager, keys, "{\"nonce\":\"é\"}")
        val verifier = CryptoProviders.newEd25519Signature()
        verifier.initVerify(CryptoCodec.parseEd25519PublicKey(spki))
        verifier.update("{\"nonce\":\"é\"}".toByteArray(Charsets.UTF_8))
        assertTrue(verifier.verify(CryptoCodec.decodeBase64(signature)))
        for (payload in listOf("", "a".repeat(512 * 1024 + 1))) {
            try {
                IdentityManager.signPayload(manager, keys, payload)
                fail("signed ${payload.length} characters")
            } catch (e: IllegalArgumentException) {
                assertEquals("invalid-signing-payload-size", e.message)
            }
        }
    }
}
