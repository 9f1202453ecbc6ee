package control

import app.session.ConnectStage
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import kotlinx.coroutines.CoroutineScope
import remote.session.RemoteSession
import sync.AttemptGuard
import transport.ClientConnectionState
import transport.PeerSession
import transport.TransportOffer
import java.util.concurrent.atomic.AtomicReference

/**
 * Follows the stages the kernel reports for one connect attempt: each stage becomes the one a failure is blamed on
 * and is recorded as observed. It stops when the attempt is superseded or its job (connectJob) is cancelled.
 */
internal class TransportWatcher(
    private val connection: PeerSession,
    private val session: RemoteSession,
    private val attempt: AttemptGuard.Attempt,
    private val offer: TransportOffer,
    private val withCapture: Boolean,
    private val source: RemoteCaptureSource,
    private val failedStage: AtomicReference<ConnectStage>,
    private val requestId: Long?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        connection.stages.collect { stage ->
            if (session.isCurrentAttempt(attempt)) {
                failedStage.set(stage)
                session.recordStage(attempt, requestId, stage, ClientConnectionState.OBSERVED)
            }
        }
    }
}
