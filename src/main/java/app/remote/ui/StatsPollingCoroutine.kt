/*
 * Holds one integer, count, which each method reads differently: as the target of a stepped
 * display counter, as the fps sent in a decode overload report, and as the stats generation a
 * polling loop must keep matching. waitForCount and pollPeerStats loop until their exit conditions
 * hold, while publishDecodeSample runs once. Step spacing uses SystemClock uptime, and feedback
 * times use elapsedRealtime.
 */
package app.remote.ui

import android.os.SystemClock
import app.session.MediaKind
import app.session.QualityPolicies
import app.session.ReceiverFeedbacks
import app.session.RemoteSessionController
import app.session.SessionTunables
import app.session.applyFeedback
import app.state.ControllerCallbackState
import app.state.LongStateHolder
import kotlinx.coroutines.delay
import org.webrtc.PeerConnection
import remote.session.RemoteSession
import remote.session.StatsDeliveryHandler

class StatsPollingCoroutine(
    private val count: Int
) {
    // Moves the shown count toward [count]: down at once, up by one step at most every 400 ms.
    suspend fun waitForCount(holderLong: LongStateHolder, callbackState: ControllerCallbackState) {
        while (true) {
            val now = SystemClock.uptimeMillis()
            val elapsed = now - holderLong.value
            var nextCount = callbackState.value
            if (count < nextCount) {
                nextCount = count
            } else if (count > nextCount && elapsed >= 400L) {
                nextCount += 1
            }
            if (nextCount != callbackState.value) {
                callbackState.value = nextCount
                holderLong.value = SystemClock.uptimeMillis()
                continue
            }
            if (count <= callbackState.value) return
            // For example, with count 3, shown 1 and the last change 100 ms ago, this waits 300
            // ms; the next pass steps to 2, stores the time and loops, then waits a full 400 ms
            // before stepping to 3 and returning.
            delay(400L - elapsed)
        }
    }

    suspend fun publishDecodeSample(session: RemoteSessionController, requested: Int) {
        val connection = session.activePermit ?: return
        val mediaState = session.mediaState.value
        if (!SessionTunables.current.feedback.enabled || mediaState.kind != MediaKind.V2 || mediaState.generation != connection.target.generation) {
            return
        }
        val frameInfo = mediaState.frameInfo
        if (frameInfo == null || !frameInfo.receiver.feedbackEnabled) return
        val queueSample = session.receiverSample
        // Gives a per-second scale: a 500 ms window gives 2.0, so 12 decoded frames become 24. It
        // is null when there is no sample or the window is not positive, and then both rates are
        // null; the !! below only runs when the sample exists.
        val decodeMs = queueSample?.windowMs?.takeIf { it > 0L }?.let { 1000.0 / it }
        val decodeRatio = runCatching {
            ReceiverFeedbacks.create(
                "overloaded",
                "decode",
                requested,
                if (!QualityPolicies.isValidFps(count)) QualityPolicies.fpsFloorFor(count) else count,
                decodeMs?.let { queueSample!!.decodedFrames * it },
                decodeMs?.let { queueSample!!.droppedFrames * it },
                queueSample?.detail,
            )
        }.getOrNull()
        if (decodeRatio != null && session.applyFeedback(connection, decodeRatio)) {
            session.lastFeedbackAt = SystemClock.elapsedRealtime()
            session.lastFeedbackSource = true to "decode"
        }
    }

    // Requests stats once a second while [count] is still the session's stats generation and the peer is unchanged.
    suspend fun pollPeerStats(session: RemoteSession, peer: PeerConnection) {
        delay(1000L)
        while (true) {
            // The loop ends once the generation moves past count or the session holds a different
            // PeerConnection object.
            if (count != session.statsGeneration.get() || peer !== session.peerConnection) return
            peer.getStats(StatsDeliveryHandler(count, session, peer))
            delay(1000L)
        }
    }
}
