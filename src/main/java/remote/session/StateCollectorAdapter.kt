package remote.session

import app.session.KernelPermit
import app.session.KernelRtcState
import app.session.KernelSessionController
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each RTC state emission to owner.stateLock, tagged with the sessionId this collector
 * was built for.
 */
class KernelStateCollector(
    private val owner: RemoteSession,
    private val sessionId: Long,
    private val webRtcSession: KernelSessionController,
    private val kernelPermit: KernelPermit,
    private val autoStart: Boolean,
    private val captureSource: RemoteCaptureSource?,
    private val stateRef: AtomicReference<List<RemoteConnectEvent>>,
    private val bindingId: Long?
) : FlowCollector<KernelRtcState> {
    override suspend fun emit(value: KernelRtcState) {
        // Each emission builds a new RemoteConnectionStateUpdate that combines this collector's
        // fixed parameters with the new rtc value.
        owner.stateLock.runIfCurrent(
            sessionId,
            RemoteConnectionStateUpdate(
                owner = owner,
                webRtcSession = webRtcSession,
                rtc = value,
                kernelPermit = kernelPermit,
                autoStart = autoStart,
                captureSource = captureSource,
                stateRef = stateRef,
                sessionId = sessionId,
                bindingId = bindingId
            )
        )
    }
}
