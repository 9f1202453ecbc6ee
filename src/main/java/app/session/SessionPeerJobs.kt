package app.session

import android.os.SystemClock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import org.webrtc.VideoTrack

// Kotlin forms of RemoteSessionController's standby, renderer and preview-channel coroutines (the
// Java SuspendLambda classes ConnectionStarter and RemoteVideoRenderCheck are their compiler output;
// the preview-channel ones are in SessionPreviewJobs.kt).

/**
 * Prepares a standby peer when no session or peer connection exists: a fresh standby deferred and, with
 * [useDecoder], a decoder prepared from the same start time. Otherwise Pair(null, null).
 */
fun RemoteSessionController.connectionStarter(
    startedAt: Long,
    useDecoder: Boolean,
    hevc: Boolean,
): suspend CoroutineScope.() -> Pair<CompletableDeferred<Unit>?, DecoderPreparation?> = {
    var deferred: CompletableDeferred<Unit>? = null
    var decoderPreparation: DecoderPreparation? = null
    if (currentSession == null && peerConnection == null) {
        resetPendingState()
        // The new deferred replaces any previous standbyJob without touching it.
        deferred = CompletableDeferred()
        standbyJob = deferred
        standbyStartedAt = startedAt
        if (useDecoder) {
            decoderPreparation = createHevcDecoder(startedAt, hevc, null)
        }
    }
    Pair(deferred, decoderPreparation)
}

/** Records the first render callback's latency while [track] is still the session's remote video track. */
fun RemoteSessionController.remoteVideoRenderCheck(
    sessionId: Long,
    track: VideoTrack,
    callbackTime: Long,
): suspend CoroutineScope.() -> Unit = {
    // The session check runs before the stale-track check.
    requireSession(sessionId)
    if (remoteVideoTrack != track) {
        throw IllegalStateException("kernel-stale-renderer")
    }
    val latency = SessionValidator.inRangeOrNull(callbackTime, lastGeneration, SystemClock.elapsedRealtime())
    if (latency != null) {
        val value = sessionState.value
        // Only the first render callback is recorded.
        if (value.firstRenderCallbackMs == null) {
            sessionState.value = value.copy(firstRenderCallbackMs = latency)
        }
    }
}
