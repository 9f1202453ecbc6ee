package remote.session

import app.session.ConnectStage
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import device.RemoteTarget
import kotlinx.coroutines.CoroutineScope
import sync.AttemptGuard
import transport.ClientConnectionState
import transport.PeerSession
import transport.TransportLink
import transport.TransportOffer
import java.util.concurrent.atomic.AtomicReference

/*
 * The steps of RemoteSession's kernel connect (connect(openSession, …)): the channel handshake, the transport
 * connect and the commit of the connected attempt.
 */

/** Runs the control handshake on the opened channel; a failure is blamed on the control stage. */
internal class ChannelHandshake(
    private val connection: PeerSession,
    private val target: RemoteTarget,
    private val withCapture: Boolean,
    private val profile: RemoteMediaProfile,
    private val requestControl: Boolean,
    private val failedStage: AtomicReference<ConnectStage>,
    private val session: RemoteSession,
    private val attempt: AttemptGuard.Attempt,
    private val requestId: Long?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        failedStage.set(ConnectStage.CONTROL_OPEN)
        session.recordStage(attempt, requestId, ConnectStage.CONTROL_OPEN, ClientConnectionState.STARTED)
        connection.handshake(target, withCapture, profile, requestControl)
        session.recordStage(attempt, requestId, ConnectStage.CONTROL_OPEN, ClientConnectionState.READY)
    }
}

/** Connects the transport for the offer; when it fails, the kernel's own reason is kept for the failure code. */
internal class TransportConnect(
    private val connection: PeerSession,
    private val offer: TransportOffer,
    private val withCapture: Boolean,
    private val terminalReason: AtomicReference<String?>,
) : suspend (CoroutineScope) -> TransportLink {
    override suspend fun invoke(scope: CoroutineScope): TransportLink =
        try {
            connection.connectTransport(offer, withCapture)
        } catch (t: Throwable) {
            terminalReason.set(connection.terminalReason)
            throw t
        }
}

/** Applied under the attempt guard while the attempt is still current: the transport stage is ready, the session connected. */
internal class ConnectionCommit(
    private val session: RemoteSession,
    private val connection: PeerSession,
    private val offer: TransportOffer,
    private val link: TransportLink,
    private val attempt: AttemptGuard.Attempt,
    private val withCapture: Boolean,
    private val source: RemoteCaptureSource,
    private val failedStage: AtomicReference<ConnectStage>,
    private val requestId: Long?,
) : () -> Unit {
    override fun invoke() {
        failedStage.set(ConnectStage.TRANSPORT)
        session.recordStage(attempt, requestId, ConnectStage.TRANSPORT, ClientConnectionState.READY)
        session.commitKernelTransport(source, withCapture)
    }
}
