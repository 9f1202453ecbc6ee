package app.session

import app.account.AccountHostAuthorizationRequest
import app.account.AccountPublicDeviceIdentity
import app.account.AccountPublicSummary
import app.account.CryptoCodec
import app.account.CryptoProviders
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionValidatorTest {
    private val now = Instant.parse("2026-01-02T12:00:00.000Z")
    private val hostKeys = newKeys()
    private val hostPublicKey = Base64.getEncoder().encodeToString(hostKeys.public.encoded)
    private val binding = KernelBinding("authreq_abcdefgh", 1, "n".repeat(32), "publicsession_abcdefgh")
    private val spki = newKeys().public.encoded
    private val request = AccountHostAuthorizationRequest(
        "authreq_abcdefgh", AccountPublicSummary("account_abcdefgh", "Me"), "device_host0001",
        AccountPublicDeviceIdentity(
            1, "device_controller1", "Phone", "android", "1.0.38", listOf("controller"), "ed25519",
            CryptoCodec.encodeBase64(spki), CryptoCodec.sha256Base64Url(spki),
            "2026-01-01T00:00:00.000Z", "2026-01-01T00:00:00.000Z",
        ),
        listOf("visual.view"), "2026-01-02T11:59:00.000Z", "2026-01-02T12:01:00.000Z",
    )

    private fun newKeys(): KeyPair =
        KeyPairGenerator.getInstance("Ed25519", CryptoProviders.bouncyCastleProvider).generateKeyPair()

    private fun at(seconds: Long) = CryptoCodec.formatInstant(now.plusSeconds(seconds))

    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject(
        fields.associate { (key, value) ->
            key to when (value) {
                null -> JsonNull
                is JsonElement -> value
                is Number -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        },
    )

    private fun signed(type: String, body: JsonObject, keys: KeyPair = hostKeys): JsonObject {
        val unsigned = binding.attach(body, type)
        val signature = CryptoProviders.eD25519Signature.run {
            initSign(keys.private)
            update(KernelSupport.buildSigningInput(unsigned).toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        return JsonObject(unsigned + ("signatureBase64" to JsonPrimitive(signature)))
    }

    private fun hostDecision(keys: KeyPair = hostKeys): JsonObject {
        val capabilities = JsonArray(listOf(JsonPrimitive("visual.view")))
        val identity = request.controllerIdentity
        val resolution = obj(
            "schemaVersion" to 1, "requestId" to request.requestId, "state" to "decided", "updatedAt" to at(0),
            "decision" to obj(
                "schemaVersion" to 1, "decisionId" to "authdecision_abcdefgh", "requestId" to request.requestId,
                "kind" to "allow-once", "decidedAt" to at(0), "accountId" to request.account.accountId,
                "controllerDeviceId" to identity.deviceId, "capabilities" to capabilities,
            ),
            "sessionGrant" to obj(
                "schemaVersion" to 1, "grantId" to "accountgrant_abcdefgh", "requestId" to request.requestId,
                "accountId" to request.account.accountId, "hostDeviceId" to request.hostDeviceId,
                "controllerDeviceId" to identity.deviceId, "controllerDisplayName" to identity.displayName,
                "controllerPlatform" to identity.platform,
                "controllerPublicKeySpkiBase64" to identity.publicKeySpkiBase64,
                "controllerPublicKeyFingerprintSha256" to identity.publicKeyFingerprintSha256,
                "capabilities" to capabilities, "confirmation" to "local-user", "issuedAt" to at(0),
                "expiresAt" to at(600), "revokedAt" to null,
            ),
        )
        return signed("HostDecision", obj("resolution" to resolution, "envelope" to obj()), keys)
    }

    private fun sessionReady(expiresAt: String = at(300), decision: JsonObject = hostDecision()) =
        binding.attach(obj("decision" to decision, "leaseEpoch" to "e".repeat(16), "expiresAt" to expiresAt), "SessionReady")

    private fun parse(message: JsonObject) = SessionValidator.parseSessionReady(
        message, binding, request, hostPublicKey, now.plusSeconds(3_600), now, 1_000L,
    )

    @Test
    fun sessionReadyGrantsALeaseThatEndsWithinTheGrant() {
        val permit = parse(sessionReady())
        // The lease runs from the authorization base for as long as SessionReady's expiry is ahead of now.
        assertTrue(permit.isActiveAt(300_999L))
        assertFalse(permit.isActiveAt(301_000L))
        assertEquals(setOf("visual.view"), permit.capabilities)
        // A SessionReady that outlives the host's grant (10 minutes) is refused.
        assertThrows(IllegalArgumentException::class.java) { parse(sessionReady(expiresAt = at(601))) }
    }

    @Test
    fun hostDecisionMustBeSignedByThePairedHost() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            parse(sessionReady(decision = hostDecision(newKeys())))
        }
        assertEquals("kernel-host-signature", error.message)
    }

    @Test
    fun leaseRenewMustFollowTheCurrentLease() {
        val permit = parse(sessionReady())
        fun renew(sequence: Int, keys: KeyPair = hostKeys) = signed(
            "LeaseRenew",
            obj(
                "sequence" to sequence, "grantId" to permit.grantId, "previousExpiresAt" to at(300),
                "issuedAt" to at(0), "expiresAt" to at(900),
            ),
            keys,
        )
        SessionValidator.validateLeaseRenew(renew(1), permit, hostPublicKey, now, 2_000L)
        // Each renewal takes the next sequence, comes signed by the host, and only while the lease still runs.
        for (attempt in listOf(
            { SessionValidator.validateLeaseRenew(renew(2), permit, hostPublicKey, now, 2_000L) },
            { SessionValidator.validateLeaseRenew(renew(1, newKeys()), permit, hostPublicKey, now, 2_000L) },
            { SessionValidator.validateLeaseRenew(renew(1), permit, hostPublicKey, now, 301_000L) },
        )) {
            assertThrows(IllegalArgumentException::class.java) { attempt() }
        }
    }

    @Test
    fun hostCandidatesInTheBenchmarkRangeAreDropped() {
        assertFalse(SessionValidator.isUsableCandidate("candidate:1 1 udp 2122260223 198.18.0.5 54321 typ host generation 0"))
        assertTrue(SessionValidator.isUsableCandidate("candidate:1 1 udp 2122260223 192.168.1.5 54321 typ host generation 0"))
        assertTrue(SessionValidator.isUsableCandidate("candidate:2 1 udp 1686052607 198.18.0.5 54321 typ srflx raddr 0.0.0.0 rport 0"))
    }
}
