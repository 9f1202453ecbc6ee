/*
 * Runs the offer/answer handshake once a permit is held, reporting each phase through onState. It
 * waits for a TURN configuration and builds ICE servers from it. It then gets an SDP from the
 * media source's sendOffer and sends it in a session-init signal, together with the permit's
 * capabilities and a normalized quality profile. requireCurrent(session) is repeated after each
 * long suspension. Finally, under sessionMutex, it launches the session and channel jobs on the
 * controller's own scope rather than the caller's.
 */
package app.session

import app.account.BillingKind
import app.account.PublicTurnCredential
import app.controller2.ArrayFn
import app.controller2.ArrayFn2
import app.controller2.ControllerTask
import app.controller2.SessionLaunchTask
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.PeerConnection

/**
 * Offer/answer handshake for a session whose permit has been granted.
 */
internal class StartSessionContinuation(private val session: ConnectionSession, private val onState: (SessionPhase, ConnectionFailureState) -> Unit, private val controller: SessionController, private val permit: Permit, private val useRelay: Boolean, private val profile: RemoteMediaProfile) {
  suspend fun run(scope: CoroutineScope): Unit {

            session.phase = SessionPhase.OFFER
            onState(SessionPhase.OFFER, ConnectionFailureState.STARTED)
            onState(SessionPhase.KEY, ConnectionFailureState.STARTED)
            // Suspends until the key is accepted (ControllerCoroutine3 kind 7's body) and a TURN credential
            // arrives (ControllerFlowCoroutine kind 7: SessionController.resolveTurnConfig); this result is the one passed on to the
            // channel task started below.
            val ready = controller.resolveTurnConfig(session, onState)
            // The TURN result must belong to this session's host device and controller device, and
            // a mismatch throws IllegalArgumentException before any offer is made.
            require(ready.hostDeviceId == session.store.hostDeviceId && ready.controllerDeviceId == session.store.controllerIdentity.deviceId)
 
            controller.requireCurrent(session)

            // The NAT probe server comes first when present, followed by the TURN server with its
            // username and credential.
            val iceServers = buildList {

                ready.natProbeUrls?.let { add(PeerConnection.IceServer.builder(it).createIceServer()) }
                add(PeerConnection.IceServer.builder(ready.urls).setUsername(ready.username).setPassword(ready.credential).createIceServer())
            }
            val tuned4k = profile.quality == "4k"
            // The value sendOffer returns is what goes into session-init under offerSdp.
            val answerSdp = controller.requireMediaSource().sendOffer(
                permit, iceServers, useRelay, tuned4k, ArrayFn(16, onState), ArrayFn2(14, onState),
            )

            controller.requireCurrent(session)
            onState(SessionPhase.OFFER, ConnectionFailureState.READY)
            session.phase = SessionPhase.ANSWER
            onState(SessionPhase.ANSWER, ConnectionFailureState.STARTED)

            val sessionInit = buildJsonObject {
                put("kind", "session-init")
                put("sourceId", "screen:primary")
                put("offerSdp", answerSdp)
                put("requestedCapabilities", JsonArray(permit.capabilities.map { JsonPrimitive(it) }))
                put("controllerNonce", session.host.nonce)
                put("iceTransportPolicy", "all")
                // "adaptive" is sent as 1080p capped at 30 fps; unknown qualities fall back to "auto".
                put("profile", run {
                    val d = profile
                    // Quality and maxFps must both be in the supported sets, or this throws before
                    // anything is sent.
                    require(d.quality in GestureType.supportedQualities && d.maxFps in GestureType.supportedFps)
                    // For adaptive, maxFps 60 is sent as 30, while 24 stays 24.
                    if (d.quality == "adaptive") buildJsonObject { put("quality", "1080p"); put("maxFps", d.maxFps.coerceAtMost(30)) }
                    else buildJsonObject {
                        // A passthrough quality is sent unchanged, 1080p stays 1080p, and any
                        // other supported quality is sent as auto.
                        val quality = when (d.quality) { in GestureType.passthroughQualities -> d.quality; "1080p" -> "1080p"; else -> "auto" }
                        put("quality", quality); put("maxFps", d.maxFps)
                    }
                })
            }
            controller.sendSignal(session, BillingKind.SESSION_INIT, sessionInit)

            val permitRef = session
            // The current-session check and both launches share one lock hold, so another holder
            // of sessionMutex cannot swap the session between the check and storing sessionJob and
            // channelJob.
            controller.sessionMutex.withLock {
                controller.requireCurrent(permitRef)
                controller.sessionJob = controller.scope.launch(block = SessionLaunchTask(controller, permitRef, 25))
                // The channel task receives the same permit and TURN result that this handshake
                // used.
                controller.channelJob = controller.scope.launch(block = ControllerTask(controller, permitRef, permit, ready, 17))
            }
            return Unit
        }
 
}
