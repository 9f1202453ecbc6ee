package app.pairing

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.account.CryptoCodec
import app.account.CryptoProviders
import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import java.security.KeyPairGenerator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Trust checks of the paired-host registry: the key must match its fingerprint, a revoked host is no trusted host. */
@RunWith(RobolectricTestRunner::class)
class PairedHostRepositoryTest {
    private val account = "account_12345678"

    private fun device(fingerprint: String? = null): DeviceIdentityPublic {
        val key = KeyPairGenerator.getInstance("Ed25519", CryptoProviders.bouncyCastleProvider).generateKeyPair().public.encoded
        return DeviceIdentityPublic(
            1, "device_host0001", "Desk", "windows", "1.0", listOf("host"), "ed25519",
            CryptoCodec.encodeBase64(key), fingerprint ?: CryptoCodec.sha256Base64Url(key),
            "2026-01-01T00:00:00Z", "2026-01-01T00:00:00Z",
        )
    }

    @Test
    fun onlyAMatchingKeyIsTrustedAndARevokedHostStaysUntrusted() = runBlocking {
        val repository = PairedHostRepository(ApplicationProvider.getApplicationContext<Application>())
        val refused = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.registerHost(device(fingerprint = "AAAA"), listOf("visual.view"), account) }
        }
        assertEquals("host-fingerprint", refused.message)
        assertEquals(emptyList<Any>(), repository.loadHosts())

        val host = repository.registerHost(device(), listOf("visual.view", "input.control"), account)
        assertEquals("trusted", host.trustState)
        assertEquals(listOf("input.control", "visual.view"), repository.findHost(host.deviceId)?.grantedCapabilities)
        repository.updateHost(host.deviceId, false) { it.copy(trustState = "revoked") }
        val revoked = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repository.updateHost(host.deviceId, true) { it } }
        }
        assertEquals("paired-host-required", revoked.message)
    }
}
