/*
 * Turns a kernel RTC snapshot into the UI media state and connection-stage timing events.
 * RemoteConnectionStateSchedule first checks that the session and permit are still current, then
 * posts a RemoteConnectionStateUpdate to the UI queue, keyed by session id. The update rewrites
 * controller.mediaState and captureSource and posts failure, readiness or observed-timestamp
 * events. The shared stateRef holds the stage reported on failure.
 */
package remote.session

import app.session.ConnectionFailureState
import app.session.ConnectStage
import app.session.KernelRtcState
import app.session.Permit
import remote.session.RemoteMediaState
import app.session.SessionController
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import java.util.concurrent.atomic.AtomicReference

class RemoteConnectionStateUpdate(
    private val controller: RemoteSession,
    private val sessionController: SessionController,
    private val permit: Permit,
    private val kernel: KernelRtcState,
    private val sessionId: Long,
    private val allowControl: Boolean,
    private val captureSource: RemoteCaptureSource,
    private val stateRef: AtomicReference<ConnectStage>,
    private val requestId: Long?,
) : () -> Unit {
    override fun invoke() {
        // A snapshot from an older binding generation or a replaced session controller is ignored
        // entirely, since the state may have moved on after this update was posted.
        if (controller.session !== sessionController ||
            kernel.generation != permit.binding.generation) return
        // Connected requires no kernel error, Permit.isExpired(permit) returning true, and this
        // permit still being the active handle. Ready also requires transport and control to be
        // up, plus a decoded first frame when control is allowed.
        val connected = kernel.error == null &&
            Permit.isExpired(permit) &&
            sessionController.activeHandle === permit
        val ready = connected &&
            kernel.transportConnected &&
            kernel.controlOpen &&
            (!allowControl || kernel.firstDecodedMs != null)
        val current = controller.mediaState.value
        // The source is resolved in this order: a public source whose id matches kernel.sourceId;
        // the constructor source for the primary screen id; the controller's source; then the
        // constructor source. For example, an unmatched window id with a null controller source
        // resolves to captureSource.
        val resolvedSource = current.publicSources.firstOrNull { it.id == kernel.sourceId }
            ?: if (kernel.sourceId == "screen:primary") captureSource
            else controller.captureSource ?: captureSource
        // Without control the source becomes null, which also clears controller.captureSource.
        val normalizedSource = resolvedSource.takeIf { allowControl }
        controller.captureSource = normalizedSource

        // transportRecovering marks a connected session whose transport dropped after a frame was
        // decoded and while a track still exists.
        controller.mediaState.value = current.copy(
            source = normalizedSource,
            status = when {
                // The branches are checked in order, so a closed source outranks a switch in
                // progress, and both outrank ready.
                !connected -> "FAILED"
                kernel.sourceClosed -> "应用窗口已关闭或最小化"
                kernel.sourceSwitching -> "正在切换应用"
                // Ready with control allowed but without the input.control capability shows the
                // view-only label.
                ready -> if (allowControl && !permit.capabilities.contains("input.control")) "仅查看" else "已连接"
                else -> "CONNECTING"
            },
            connected = ready,
            transportRecovering = connected &&
                !kernel.transportConnected &&
                kernel.firstDecodedMs != null &&
                kernel.videoTrack != null,
            controlReady = allowControl &&
                connected &&
                kernel.transportConnected &&
                kernel.controlOpen &&
                permit.capabilities.contains("input.control") &&
                !kernel.sourceSwitching &&
                !kernel.sourceClosed,
            videoTrack = if (connected) kernel.videoTrack else null,
            decodedFirstFrame = connected && kernel.firstDecodedMs != null,
            awaitingSourceSelection = !ready,
            publicSources = if (allowControl) {
                // When control is allowed and no public sources are known yet, the list falls back
                // to the single constructor source.
                current.publicSources.ifEmpty { listOf(captureSource) }
            } else emptyList(),
            sourceEpoch = kernel.sourceEpoch,
            sourceUnavailable = kernel.sourceClosed,
            transport = "kernel",
            error = if (connected) null else "连接已中断，请重试",
        )
        // The FAILED event carries whatever stage stateRef last held.
        if (!connected) {
            controller.postElapsedEvent(
                sessionId,
                requestId,
                stateRef.get(),
                ConnectionFailureState.FAILED,
            )
            // Drop the pending stage sample if it belongs to this session.
            val tracker = controller.stateLock.owner
            // Locking tracker makes the read, compare and clear a single step with respect to
            // other code that synchronizes on the same object.
            synchronized(tracker) {
                val window = tracker.current
                if (window != null) {
                    // The as Long? cast throws ClassCastException if lastSample holds a non-null
                    // value of another type.
                    val startedId = window.lastSample as Long?
                    if (startedId != null && startedId == sessionId) {
                        tracker.current = null
                    }
                }
            }
        } else {
            // Readiness events are posted only while the transport is connected. Otherwise only
            // the observed timestamps below are posted.
            if (kernel.transportConnected) {
                controller.postElapsedEvent(
                    sessionId,
                    requestId,
                    ConnectStage.TRANSPORT,
                    ConnectionFailureState.READY,
                )
                if (kernel.controlOpen) {
                    controller.postElapsedEvent(
                        sessionId,
                        requestId,
                        ConnectStage.CONTROL_OPEN,
                        ConnectionFailureState.READY,
                    )
                }
                if (allowControl) {
                    // Moving stateRef to DECODE means a failure before the first frame is reported
                    // at the decode stage.
                    if (kernel.firstDecodedMs == null) {
                        stateRef.set(ConnectStage.DECODE)
                    }
                    // DECODE STARTED is posted whenever control is allowed and the transport is
                    // up, even if a frame was already decoded.
                    controller.postElapsedEvent(
                        sessionId,
                        requestId,
                        ConnectStage.DECODE,
                        ConnectionFailureState.STARTED,
                    )
                }
            }
            // Each recorded kernel timestamp is posted as an OBSERVED event for its stage; a null
            // timestamp posts nothing.
            kernel.rendererAttachedMs?.let { value ->
                controller.postTimedEvent(
                    sessionId,
                    value,
                    ConnectionFailureState.OBSERVED,
                    ConnectStage.RENDERER_READY,
                    requestId,
                )
            }
            kernel.firstDecodedMs?.let { value ->
                controller.postTimedEvent(
                    sessionId,
                    value,
                    ConnectionFailureState.OBSERVED,
                    ConnectStage.DECODE,
                    requestId,
                )
            }
            kernel.firstRenderCallbackMs?.let { value ->
                controller.postTimedEvent(
                    sessionId,
                    value,
                    ConnectionFailureState.OBSERVED,
                    ConnectStage.RENDER_CALLBACK,
                    requestId,
                )
            }
            kernel.firstAppliedInputAckMs?.let { value ->
                controller.postTimedEvent(
                    sessionId,
                    value,
                    ConnectionFailureState.OBSERVED,
                    ConnectStage.INPUT_SUBMITTED,
                    requestId,
                )
            }
        }
    }
}

/**
 * Runs on the calling thread and throws if the session, active permit or Permit.isExpired(permit)
 * check fails, so the caller sees a dropped connection rather than a silent no-op.
 */
class RemoteConnectionStateSchedule(
    private val controller: RemoteSession,
    private val sessionController: SessionController,
    private val permit: Permit,
    private val kernel: KernelRtcState,
    private val sessionId: Long,
    private val allowControl: Boolean,
    private val captureSource: RemoteCaptureSource,
    private val stateRef: AtomicReference<ConnectStage>,
    private val requestId: Long?,
) : () -> Unit {
    override fun invoke() {
        if (controller.session !== sessionController ||
            sessionController.activeHandle !== permit ||
            !Permit.isExpired(permit)
        ) {
            throw IllegalStateException("连接已中断，请重试")
        }
        controller.uiQueue.post(
            sessionId,
            RemoteConnectionStateUpdate(
                controller,
                sessionController,
                permit,
                kernel,
                sessionId,
                allowControl,
                captureSource,
                stateRef,
                requestId,
            ),
        )
    }
}
