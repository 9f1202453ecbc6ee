/*
 * Gates a stream start on a readiness check and routes a session's kernel state flow into a
 * collector. Both functions are suspending, so they must run inside a coroutine.
 */
package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import remote.session.KernelStateCollector
import app.session.SessionController
import app.session.Permit
import remote.session.RemoteSession
import java.util.concurrent.atomic.AtomicReference
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.session.ConnectStage

internal object StreamStartCoroutine {
    suspend fun startWhenReady(
        state: SyncEngine?,
        isAcknowledgeEvent: Boolean,
        autoStartMinMs: Long,
        session: ControllerSession,
        viewModel: ControllerViewModel,
        reconcileToken: MutableState<*>,
        requestedTargetState: State<*>,
        start: suspend () -> Unit
    ) {
        // All arguments go to isConnectionReady unchanged; start() runs at most once per call, and
        // when the check fails the call returns without doing anything.
        if (isConnectionReady(state, isAcknowledgeEvent, autoStartMinMs, session, viewModel, reconcileToken, requestedTargetState)) {
            start()
        }
    }

    /** Collects the session's kernel state flow; this call never returns normally. */
    suspend fun collectRemoteStream(
        owner: RemoteSession,
        streamId: Long,
        session: SessionController,
        origin: Permit,
        completeVerification: Boolean,
        captureSource: RemoteCaptureSource,
        registeredTargetTier: AtomicReference<ConnectStage>,
        frameHistoryId: Long?
    ) {
        // The media source is looked up before collection begins, and a new KernelStateCollector
        // is built from the arguments to receive each emitted state.
        session.requireMediaSource().sessionState.collect(
            KernelStateCollector(owner, streamId, session, origin, completeVerification, captureSource, registeredTargetTier, frameHistoryId)
        )
    }
}
