package app.remote.ui

import app.session.RemoteSessionController
import app.session.Permit
import app.session.StatsAndFrameSink
import app.session.SuspendLambdaBody
import app.coroutine.CoroutineBlock
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport

fun flushCombinationsFor(
    snapshot: A0.z_2<String, Long>,
    keyboard: KeyboardState,
    currentCombinationState: q0.T_2<Long?>,
    activeMetaState: q0.T_2<Long>,
    callbackStateHolder: q0.Y_2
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
    self: p5.v_2,
    session: RemoteSessionController,
    current: Permit,
    captured: PeerConnection,
    deferred: p5.n_2<RTCStatsReport?>
): Any? {
    if (session.isCurrent(current)) {
        // Identity comparison, so a replacement connection object is rejected even if it is equal.
        if (session.peerConnection === captured) {
            captured.getStats(StatsAndFrameSink(deferred, self, 0))
            // On this path deferred is completed later through the StatsAndFrameSink, not here.
            return Unit
        }

    }

    return deferred.T(null)
}

fun validateTarget(
    sessionController: RemoteSessionController,
    permit: Permit,
    action: String,
    targetEncoded: D5.z_2,
    statsSamplingId: Long?
) {
    sessionController.validateControlTarget(permit, action, targetEncoded, statsSamplingId)
}

suspend fun launchSuspendLambdas(
    bringIntoViewModifierNode: e0.f,
    disconnectPairedHost: Function0<Unit>,
    toggleBackgroundKeepAlive: a1.b0_2,
    requireScreenCaptureConsent: G2.d_2,
    self: p5.v_2
): Any? {
    // Two coroutines are launched on self. Only the second launch's result is returned.
    p5.x.v(self, null, null, SuspendLambdaBody(bringIntoViewModifierNode, toggleBackgroundKeepAlive, disconnectPairedHost, null), 3)
    return p5.x.v(self, null, null, CoroutineBlock(bringIntoViewModifierNode, requireScreenCaptureConsent, null, 10), 3)
}
