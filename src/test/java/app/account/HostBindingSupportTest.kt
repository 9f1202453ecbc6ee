package app.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HostBindingSupportTest {
    private val controller = AccountPublicDeviceIdentity(
        1, "device_controller1", "Phone", "android", "1.0.38", listOf("controller"), "ed25519",
        "spki", "fingerprint", "2026-01-01T00:00:00.000Z", "2026-01-01T00:00:00.000Z",
    )

    private fun redemption(code: String, expiresAt: String) = HostBindingRedemptionPayload(
        bindingId = "binding_abcdefghijklmnop", bindingCode = code, accountId = "account_abcdefgh",
        hostDeviceId = "device_host0001", controllerDeviceId = "device_controller1",
        requestedAt = "2026-01-01T12:00:00.000Z", expiresAt = expiresAt,
    )

    @Test
    fun redemptionNeedsNineDigitCodeAndAtMostFiveMinutes() {
        val built = HostBindingSupport.buildRedemptionMap(redemption("123456789", "2026-01-01T12:05:00.000Z"), controller, "sig")
        assertEquals(setOf("payload", "controllerIdentity", "signatureAlgorithm", "signatureBase64"), built.keys)
        for (bad in listOf(redemption("12345678", "2026-01-01T12:05:00.000Z"), redemption("123456789", "2026-01-01T12:05:00.001Z"))) {
            val error = assertThrows(InvalidAccountDataException::class.java) {
                HostBindingSupport.buildRedemptionMap(bad, controller, "sig")
            }
            assertEquals("invalid-host-binding-redemption", error.code)
        }
    }
}
