package remote.session

import android.content.Context
import android.util.Log
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import control.AttemptSetup
import control.TransportWatcher
import device.DeviceInfo
import device.RemoteTarget
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.DataChannel
import signal.SignalingChannel
import state.StateStore
import sync.AttemptGuard
import transport.ClientConnectionState
import app.session.ConnectStage
import app.session.KernelConnectFailure
import transport.PeerSession
import app.session.ReasonClassifier
import app.session.StageTimeoutException
import transport.TransportRegistry
import transport.withStageTimeout

class RemoteSession internal constructor(
    private val settings: SessionSettings,
    private val signaling: SignalingChannel,
    private val onEvent: (Any?) -> Any?,
    private val context: Context,
    private val stateStore: StateStore,
    private val coroutineScope: CoroutineScope
) {
    companion object

    private val handlers = ConcurrentHashMap<String, Any>()
    private val channelsById = ConcurrentHashMap<String, DataChannel>()
    private val listeners = ConcurrentHashMap<DataChannel, DataChannel.Observer>()
    private val cache = ConcurrentHashMap<String, Any>()
    private val callbacks = ConcurrentHashMap<String, Any>()
    private val listenerMap = ConcurrentHashMap<String, Any>()
    private val answers = ConcurrentHashMap<String, Any>()

    private val requestCounter = AtomicInteger(1)
    private val ackCounter = AtomicInteger(1)
    private val generation = AtomicInteger(0)

    private var sessionId: String? = null
    private var clipboardChannel: DataChannel? = null
    private var session: PeerSession? = null
    @Volatile
    private var handle: SessionHandle? = null
    private var inputState: InputState? = null
    @Volatile
    private var deviceInfo: DeviceInfo? = null

    private val transports = TransportRegistry()
    private val stateLock = AttemptGuard()
    private var allowedCapabilities: Set<String> = emptySet()
    private var connectJob: Job? = null

    suspend fun connect(
        openSession: suspend () -> PeerSession,
        target: RemoteTarget,
        requestId: Long?,
        withCapture: Boolean,
        profile: RemoteMediaProfile,
        requestControl: Boolean,
        ensureActive: suspend () -> Unit
    ): List<RemoteCaptureSource> {
        ensureActive()
        publishStatus("正在连接")
        ensureActive()
        val source = createCaptureSource()
        val attempt = stateLock.begin(AttemptSetup(this, requestId, target, source, withCapture))
        // Stage blamed when a failure carries no stage of its own. The handshake and watcher
        // receive this reference and may move it forward.
        val failedStage = AtomicReference(ConnectStage.CHANNEL)
        val terminalReason = AtomicReference<String?>(null)
        var connectedSession: PeerSession? = null
        try {
            recordStage(attempt, requestId, ConnectStage.CHANNEL, ClientConnectionState.STARTED)
            ensureActive()
            val connection = openSession()
            val channel = connection.channel
            // Kept before the ownership check so the catch block can still fail this session if
            // the attempt was superseded.
            connectedSession = connection
            ensureActive()
            // Each step only takes effect while this attempt is still the current one.
            checkNotNull(synchronized(stateLock) {
                if (stateLock.currentAttempt != attempt) {
                    null
                } else {
                    session = connection
                    Unit
                }
            })
            recordStage(attempt, requestId, ConnectStage.CHANNEL, ClientConnectionState.READY)
            recordStage(attempt, requestId, channel.stage, ClientConnectionState.OBSERVED)

            withContext(
                Dispatchers.Default,
                ChannelHandshake(connection, target, withCapture, profile, requestControl, failedStage, this, attempt, requestId)
            )
            ensureActive()

            val offer = checkNotNull(synchronized(stateLock) {
                if (stateLock.currentAttempt != attempt) {
                    null
                } else {
                    // Within the current attempt the stored session must still be this connection;
                    // any other value throws.
                    check(session === connection)
                    val offer = checkNotNull(connection.transportOffer())
                    // Replaced as a whole on each attempt, never merged with an earlier offer.
                    allowedCapabilities = offer.capabilities
                    offer
                }
            })
            checkNotNull(synchronized(stateLock) {
                if (stateLock.currentAttempt != attempt) {
                    null
                } else {
                    // Launched under the lock so a newer attempt cannot slip in between the
                    // ownership check and the connectJob assignment.
                    connectJob = coroutineScope.launch(
                        block = TransportWatcher(connection, this, attempt, offer, withCapture, source, failedStage, requestId)
                    )
                    Unit
                }
            })

            failedStage.set(ConnectStage.TRANSPORT)
            recordStage(attempt, requestId, ConnectStage.TRANSPORT, ClientConnectionState.STARTED)
            // 20000 ms, so 20 s. The stage reported on timeout is read from failedStage when it
            // fires, not when the call starts.
            val link = withStageTimeout(
                20000L,
                { failedStage.get() },
                TransportConnect(connection, offer, withCapture, terminalReason)
            )
            ensureActive()

            // A null commit means another attempt took over. The resulting IllegalStateException
            // goes through the same failure path below.
            checkNotNull(
                stateLock.commit(
                    attempt,
                    ConnectionCommit(this, connection, offer, link, attempt, withCapture, source, failedStage, requestId)
                )
            )
            // The capture source is created on every attempt but returned only when capture was
            // requested.
            return if (withCapture) listOf(source) else emptyList()
        } catch (t: Throwable) {
            // A stage timeout supplies both stage and state. Otherwise cancellation is recorded as
            // CANCELLED and anything else as FAILED.
            val stageFailure = t as? StageTimeoutException
            val stage = stageFailure?.stage ?: failedStage.get()
            val state = stageFailure?.state
                ?: if (t is CancellationException) ClientConnectionState.CANCELLED else ClientConnectionState.FAILED
            recordStage(attempt, requestId, stage, state)
            val failure = KernelConnectFailure.from(t, stage, terminalReason.get())
            // If the logging check itself fails, logging counts as disabled, so it can never
            // replace the original throwable.
            if (runCatching { Log.isLoggable("CodowKernelTiming", Log.DEBUG) }.getOrDefault(false)) {
                Log.i(
                    "CodowKernelTiming",
                    "connect-failure code=${failure.code.name} stage=${stage.label} cancel=${failure.cancelReason}"
                )
            }
            connectedSession?.fail(target.id, ReasonClassifier.classify(t), failure.cancelReason, failure.code)
            // Only the current attempt may set the failure status, so a superseded attempt does
            // not overwrite a newer one.
            synchronized(stateLock) {
                if (stateLock.currentAttempt == attempt) {
                    setStatus("FAILED", "连接失败，请重试")
                }
            }
            // The original throwable is rethrown unchanged, including cancellation.
            throw t
        }
    }
}
