/*
 * Receives each kernel RTC state from a flow and hands it to the owning session's state lock. It
 * wraps the state, together with the controller, permit, capture source, shared stage reference
 * and this collector's session id, in a RemoteConnectionStateUpdate.
 */
package remote.session

import app.session.KernelPermit
import app.session.KernelRtcState
import app.session.ConnectStage
import app.session.SessionController as KernelSessionController
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector

class KernelStateCollector(
    private val owner: RemoteSession,
    private val sessionId: Long,
    private val webRtcSession: KernelSessionController,
    private val kernelPermit: KernelPermit,
    private val autoStart: Boolean,
    private val captureSource: RemoteCaptureSource,
    private val stateRef: AtomicReference<ConnectStage>,
    private val bindingId: Long?
) : FlowCollector<KernelRtcState> {
    override suspend fun emit(value: KernelRtcState) {
        // The session id is passed both to runIfCurrent and inside the update. autoStart becomes
        // allowControl and bindingId becomes requestId.
        owner.stateLock.runIfCurrent(
            sessionId,
            RemoteConnectionStateUpdate(
                controller = owner,
                sessionController = webRtcSession,
                kernel = value,
                permit = kernelPermit,
                allowControl = autoStart,
                captureSource = captureSource,
                stateRef = stateRef,
                sessionId = sessionId,
                requestId = bindingId
            )
        )
    }
}
