/*
 * Thin top-level helpers for the remote session UI. Two of them pass their arguments unchanged to
 * flushCombinations and to the controller's validateControlTarget. The third starts a stats
 * request on the captured peer connection, but only while the permit is still current and the
 * session still holds that same connection object.
 */
package app.remote.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import app.session.RemoteSessionController
import app.session.Permit
import app.session.StatsAndFrameSink
import app.session.SuspendLambdaBody
import app.coroutine.CoroutineBlock
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport

fun flushCombinationsFor(
    snapshot: SnapshotStateMap<String, Long>,
    keyboard: KeyboardState,
    currentCombinationState: MutableState<Long?>,
    activeMetaState: MutableState<Long>,
    callbackStateHolder: MutableIntState
) {
    flushCombinations(
        currentlyPressedKeysWithFlags = snapshot,
        keyboard = keyboard,
        currentCombinationState = currentCombinationState,
        activeMetaState = activeMetaState,
        callbackStateHolder = callbackStateHolder
    )
}

// Requests stats only while the permit is current and the connection is unchanged; otherwise completes with null.
suspend fun awaitStats(
    self: CoroutineScope,
    session: RemoteSessionController,
    current: Permit,
    captured: PeerConnection,
    deferred: CompletableDeferred<RTCStatsReport?>
): Any? {
    if (session.isCurrent(current)) {
        // Identity comparison means that once the session has replaced its connection object, the
        // request is skipped.
        if (session.peerConnection === captured) {
            captured.getStats(StatsAndFrameSink(deferred, self, 0))
            // The function returns right after issuing the request and does not wait for the
            // report.
            return Unit
        }

    }

    return deferred.T(null)
}

fun validateTarget(
    sessionController: RemoteSessionController,
    permit: Permit,
    action: String,
    targetEncoded: JsonObject,
    statsSamplingId: Long?
) {
    sessionController.validateControlTarget(permit, action, targetEncoded, statsSamplingId)
}

