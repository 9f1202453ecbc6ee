package app.accountidentity

import com.obdavan.remote.controller.discovery.DeviceIdentityPublic
import com.obdavan.remote.controller.security.AccountIdentityRecords
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class IdentityResolverTest {
    private var index: String? = null
    private var created = 0
    private val resolver = IdentityResolver(
        readScoped = { index },
        replaceScoped = { index = it },
        read = { "legacy" },
        storeProvider = { "fresh${created++}" },
        identityLookup = { record ->
            DeviceIdentityPublic(1, "device_$record", "Phone", "android", "1.0.38", listOf("controller"), "ed25519", "AA==", "fp-$record", "t", "t")
        },
        deleteInvalid = { it },
        identityCodec = Json,
    )

    private fun key(accountId: String) = MessageDigest.getInstance("SHA-256")
        .digest("codow-controller-account-v1:$accountId".toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun firstAccountIsKeyedByHashAndKeepsTheLegacyIdentityWaiting() {
        val selection = resolver.create("account_one")
        assertEquals(key("account_one"), selection.accountKey)
        assertEquals("device_legacy", selection.identity.deviceId)
        assertTrue(selection.usesUnassignedLegacy)
        assertEquals(0, created)
    }

    @Test
    fun invalidAccountIdsAreRefusedBeforeAnyWrite() {
        for (id in listOf("", "a\u0007b", "界".repeat(86))) {
            try {
                resolver.create(id)
                fail("accepted $id")
            } catch (e: IllegalArgumentException) {
                assertEquals("account-identity-invalid-account", e.message)
            }
        }
        assertNull(index)
    }

    @Test
    fun aSixtyFifthAccountIsRefused() {
        val accounts = (0 until 64).associate { key("account_$it") to "record$it" }
        index = Json.encodeToString(AccountIdentityRecords.serializer(), AccountIdentityRecords(1, key("account_0"), null, accounts))
        try {
            resolver.create("account_64")
            fail("accepted a 65th account")
        } catch (e: IllegalStateException) {
            assertEquals("account-identity-capacity-reached", e.message)
        }
    }
}
