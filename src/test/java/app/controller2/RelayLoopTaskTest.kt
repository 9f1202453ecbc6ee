package app.controller2

import app.account.AccountHostAuthorizationRequest
import app.account.AccountPublicDeviceIdentity
import app.account.AccountPublicSummary
import app.account.PublicSignalSession
import app.account.PublicTurnCredential
import app.account.SessionParams
import app.accountidentity.IdentityRepository
import app.session.ConnectionSession
import app.session.KernelBinding
import app.session.Permit
import app.session.RemoteSessionController
import app.session.SessionController
import app.session.SessionTunables
import com.obdavan.remote.controller.trust.PairedHost
import java.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.webrtc.PeerConnectionFactory

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class RelayLoopTaskTest {
    private fun credential(expiresInSeconds: Long) = PublicTurnCredential(
        1, "turnauth_abcdefgh", "publicsession_abcdefgh", "device_controller", "device_host", "region",
        arrayListOf("turn:relay.test:3478"), "user$expiresInSeconds", "secret", Instant.now().toString(),
        Instant.now().plusSeconds(expiresInSeconds).toString(), null,
    )

    @Test
    fun relayLoopHandsTheBrokersNewerCredentialToThePortAllocatorAndStopsOnceTheSessionIsReplaced() = runTest {
        val media = RemoteSessionController(this, ReflectionHelpers.callConstructor(PeerConnectionFactory::class.java))
        val binding = KernelBinding("authreq_abcdefgh", 1, "n".repeat(32), "publicsession_abcdefgh")
        val permit = Permit(
            binding, setOf("visual.view"), Long.MAX_VALUE, "grant", Instant.now().plusSeconds(300),
            binding.sessionId, "account", "host", null, "key", null, "attempt_" + "0".repeat(64),
            SessionTunables.DEFAULT, null,
        )
        media.currentSession = permit
        media.portAllocator = PeerConnectionFactory.IceTransportOwner.create { true }
        val identity = object : IdentityRepository {
            override suspend fun currentDeviceIdentity() = throw UnsupportedOperationException()
            override suspend fun loadRecord(payload: String) = throw UnsupportedOperationException()
            override suspend fun loadRecordFor(json: JsonElement) = throw UnsupportedOperationException()
        }
        val events = mutableListOf<String>()
        val session = ConnectionSession(
            binding,
            AccountHostAuthorizationRequest(
                "authreq_abcdefgh", AccountPublicSummary("account", "A"), "device_host",
                AccountPublicDeviceIdentity(1, "device_controller", "C", "android", "1", emptyList(), "Ed25519", "k", "f", "t", "t"),
                emptyList(), "t", "t",
            ),
            PairedHost(deviceId = "device_host", displayName = "H", platform = "windows", publicKeySpkiBase64 = "k",
                publicKeyFingerprintSha256 = "f", trustState = "trusted", allowedTransports = emptyList(),
                grantedCapabilities = emptyList(), pairedAt = "t"),
            PublicSignalSession(SessionParams("account", binding.sessionId, "attempt_x", "device_controller", "device_host"), "k", identity) { Instant.now() },
            { stage, event -> if (stage == "relay") events += event },
            true,
            "token",
        )
        val controller = SessionController(this, media)
        controller.activeSession = session
        controller.activeHandle = permit
        session.pendingState = credential(600)

        val job = launch(block = ControllerTask(controller, session, permit, credential(200), 17))
        // The first refresh is due 90 s before the first credential expires.
        advanceTimeBy(111_000)
        assertEquals(listOf("refreshed"), events)

        controller.activeSession = null
        advanceTimeBy(1_000_000)
        assertTrue(job.isCompleted)
        assertEquals(listOf("refreshed"), events)
    }
}
