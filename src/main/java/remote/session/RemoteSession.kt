package remote.session

import android.app.Application
import android.content.Context
import android.os.SystemClock
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import controller.ControllerLink
import coordinator.SessionCoordinator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import app.account.RemoteLatencyDecision
import app.account.RemoteLatencySample
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack
import transport.PublicLink
import transport.isOpen
import app.evlabex.EvlaBexController
import transport.StageRelay
import app.session.StageTracker
import java.nio.ByteBuffer
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import java.time.Instant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import lan.ControllerLanSession
import app.compare.TimedSession
import app.session.StatsAndFrameSink
import org.webrtc.VideoSink
import app.session.SessionController
import app.session.ConnectStage
import app.session.ConnectionFailureState
import app.session.LockGuard
import com.obdavan.remote.controller.remote.RemoteInputMethodStatus
import com.obdavan.remote.controller.remote.RemoteInputMethodStatusResponse
import kotlinx.serialization.json.JsonNull
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.serialization.json.JsonPrimitive
import remote.capture.LanFrameMonitor
import remote.profile.RemoteProfile
import com.obdavan.remote.controller.remote.RemoteLanSourceSwitchPrepareResponse
import kotlinx.coroutines.sync.withLock
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import desktop.DesktopSession
import app.session.MediaProfileV2
import kotlinx.coroutines.flow.update
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import app.account.ClipboardImageProtocol
import app.account.PublicClipboardImageBinding
import app.account.PublicClipboardImageTransfer
import app.evlabex.SessionAnswer
import app.session.Permit
import kotlinx.serialization.builtins.ListSerializer
import app.evlabex.PreparedSession
import app.push.PushRegistration
import app.push.PushToken
import android.util.Log
import control.AttemptSetup
import control.TransportWatcher
import device.DeviceInfo
import device.RemoteTarget
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch
import signal.SignalingChannel
import state.StateStore
import sync.AttemptGuard
import transport.ClientConnectionState
import app.session.ConnectFailures
import transport.PeerSession
import app.session.ReasonClassifier
import app.session.StageTimeoutException
import transport.TransportRegistry
import transport.withStageTimeout
import remote.crawler.Crawler
import app.evlabex.PublicIceServer
import app.remote.ui.DiscoveredRemoteInstance
import app.remote.ui.GrantRenewalStep
import discovery.LanDiscovery
import remote.status.SessionStatus

/**
 * A new connect overwrites the fields of the previous one, and endSession resets them. config
 * serves the LAN HTTP calls, requestSender receives every published session record in formatted
 * form, messageFactory feeds the source-switch tracker, and commandFactory feeds the input route
 * tracker.
 */
class RemoteSession(
    context: Application,
    internal val config: HostRepository,
    commandFactory: JsonStore,
    messageFactory: Function1<Any?, Unit>,
    private val requestSender: (UnifiedHostRequest) -> Unit,
    private val settings: SessionSettings,
    private val signaling: SignalingChannel,
    private val onEvent: (Any?) -> Unit,
    private val stateStore: StateStore,
    private val billing: RemoteBillingEngine,
    private val crawler: Crawler,
    private val duplicateTracker: (Any?) -> Any?,
    private val pairedDevices: LinkedHashMap<String, PairedDevice>,
) {
    /**
     * ignoreUnknownKeys lets listCaptureSources decode capture source lists whose objects carry
     * fields that RemoteCaptureSource does not declare, instead of failing the whole list.
     */
    internal val messageCodec: Json = Json { ignoreUnknownKeys = true }
    /**
     * WebRtcFactoryProvider takes this context, and listInstances casts it back to Application for
     * LAN discovery.
     */
    internal val context: Context = context.applicationContext
    /**
     * Every connect path replaces this wholesale with a fresh RemoteMediaState, switches and stage
     * updates copy it field by field, and closeSession keeps only the final status and error;
     * state is the read-only view.
     */
    val mediaState = MutableStateFlow(RemoteMediaState())

    // Pending input acknowledgements ("control-result"), keyed by request id.
    internal val pendingCalls = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    // elapsedRealtimeNanos at which each acknowledged input was sent, keyed by request id.
    internal val handlers = ConcurrentHashMap<Int, Long>()
    // Pending source-switch and source-switch-finalize responses, keyed by request id.
    internal val channelsById = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    // Pending public grant renewals, keyed by request id.
    internal val listeners = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    // Pending source catalog responses, keyed by request id.
    internal val cache = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    // Pending public-service responses, keyed by request id.
    internal val callbacks = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    // Pending clipboard responses, keyed by request id.
    internal val listenerMap = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    // Pending public transfer responses, keyed by request id.
    internal val answers = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    /**
     * Ids for sendCommand's input requests; they are a separate number space from allocateId, so
     * an input id can equal a service or switch id, which is why pendingCalls is a map of its own.
     */
    private val requestCounter = AtomicInteger(1)
    /**
     * Feeds allocateId, the ids of renewals, catalog, service, switch, transfer and clipboard
     * requests.
     */
    private val ackCounter = AtomicInteger(1)
    internal val retryCounter = AtomicInteger(1)
    /**
     * Connection generation: closeSession increments it, and connects, loops, observers and
     * transfers capture it at their start and stop or throw once it differs.
     */
    internal val generation = AtomicInteger(0)
    /**
     * Made once per RemoteSession, so every LAN offer, switch prepare and capture connect from
     * this object carries the same controllerId.
     */
    private var clientId = newClientId()
    /**
     * Sent with LAN switch prepares, finalizes and commits and with the session release in
     * disconnect.
     */
    internal var activeMid: String? = "primary"
    /**
     * Filled from the permissions in startEvlaBex or from the transport offer in a kernel connect;
     * "visual.view" gates the bootstrap reveal and "clipboard.write" gates writeClipboardImage.
     */
    var allowedCapabilities: Set<String> = emptySet()
    // Stats baseline of the current video track (host stats, receiver counters, latency).
    internal val eventTracker = InstantFormatHolder()
    /**
     * One permit: kernel media starts and capture selection hold it via withLock, while
     * startScreenCapture, listRemoteSources and isCaptureReady use runIfUnlocked and treat a null
     * result as failure, empty list or false.
     */
    private val commandQueue = LockGuard(1)
    // Serializes LAN source switches.
    private val switchLock = Mutex()
    /**
     * MID to received video track of the current peer, rebuilt by bindFreshTracks and cleared by
     * closeSession; a switch only accepts a host-named MID that is a key here.
     */
    private val freshTracksByMid = LinkedHashMap<String, VideoTrack>()
    internal var pendingSource = CompletableDeferred<Any?>()
    internal var ackState = CompletableDeferred<Unit>()
    internal var answerDeferred = CompletableDeferred<Unit>()
    /**
     * Both are replaced at the start of each LAN connect, so that connect waits on deferreds of
     * its own peer rather than ones an earlier peer already completed.
     */
    private var iceGatheringDone = CompletableDeferred<Unit>()
    private var iceReady = CompletableDeferred<Unit>()
    internal var cancelSignal = CompletableDeferred<Unit>()
    internal var answerReady = CompletableDeferred<Unit>()
    private val registry = SessionRegistry()
    private val inputSink = TapRouteTracker(commandFactory)

    private val eventBus = StageTracker().also { it.baseMs = -1L }

    /**
     * Record queue that publishRecord offers to and drains on its executor; its monitor also
     * guards the snapshot of startController and key in requestPublicTransfer.
     */
    private val clock = RecordStore(eventBus)

    /**
     * Stage reports from the relay land in markStageReached, the same trace the connect flows
     * advance.
     */
    private val stageRelay = StageRelay(::markStageReached)

    /**
     * Tracks the stages of one traced source switch; failStage reads its finished flag and stage
     * index under its monitor, and dispatchFrameEvent fails its stage directly.
     */
    private val errorHandler = SourceSwitchTracker(messageFactory)
    /**
     * SupervisorJob keeps one failing child (lease loop, connection monitor, trickle exchange,
     * transport watcher) from cancelling the others or the scope.
     */
    internal val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val state: StateFlow<RemoteMediaState> = mediaState.asStateFlow()

    private var key: String? = null
    private var leaseJob: Job? = null
    private var controllerLink: ControllerLink? = null
    @Volatile
    internal var activeGrant: EvlaBexGrantLease? = null
    @Volatile
    internal var running: Boolean = false
    private var mediaJob: Job? = null
    private var answerState: Job? = null
    internal var captureSource: RemoteCaptureSource? = null
    internal var videoTrack: VideoTrack? = null
    private var activeVideoTrack: VideoTrack? = null
    private var videoSink: KernelVideoSink? = null
    private var pendingControl: ControlLink? = null
    private var connectJob: Job? = null
    private var secondaryJob: Job? = null
    private val connectTimeline = ConnectTimeline()
    private var accessSession: EvlaBexGrantLease? = null
    /**
     * The MID reservation pool of the current peer; a switch reserves one MID, then commits it or
     * releases and retires it, and closeSession releases the pool.
     */
    internal var framePool: FrameBindingPool? = null

    @Volatile
    internal var active: Boolean = false
    /**
     * Reset after each committed public or LAN switch so its sampling starts over on the new
     * track.
     */
    private val frameProbe = FrameProbe()
    private var lanSession: ControllerLanSession? = null
    private var lanProfile: RemoteProfile? = null
    private var lanFrameMonitor: LanFrameMonitor? = null
    private var statsCollector: StreamStatsCollector? = null
    private var negotiation = NegotiationAccumulator()
    private var sessionJob: Job? = null
    // The desktop stream of the current kernel session.
    private val desktopSession: DesktopSession? get() = session?.let { DesktopSession(this, it) }
    // The host session that disconnect releases.
    private var preparedSession: PreparedSession? = null
    private var pushRegistration: PushRegistration? = null
    private var pushToken: PushToken? = null
    // Serialises source switches and clipboard writes.
    private val lockGuard = LockGuard(1)
    // The kernel transport session of the current attempt, and the guard that orders attempts.
    private var kernelSession: PeerSession? = null
    /**
     * Decides which kernel connect attempt is current; begin starts a new one, and every later
     * step of an older attempt is rejected by comparing against currentAttempt.
     */
    private val attemptGuard = AttemptGuard()
    @Volatile
    private var inputState: InputState? = null
    @Volatile
    private var deviceInfo: DeviceInfo? = null
    private val transports = TransportRegistry()
    // Public relay route bookkeeping, keyed by resource id.
    private val resourceStates = ConcurrentHashMap<String, RouteResourceState>()
    private val resourcePolicies = ConcurrentHashMap<String, RouteResourcePolicy>()
    private val resourceLabels = ConcurrentHashMap<String, String>()
    private val requestStartTimes = ConcurrentHashMap<String, Long>()
    private val requestDeadlines = ConcurrentHashMap<String, Long>()
    private val lastAckTimes = ConcurrentHashMap<String, Long>()
    private val lastSendTimes = ConcurrentHashMap<String, Long>()
    private var relayHealthJob: Job? = null
    private var evlaBex: PreparedSession? = null
    @Volatile
    private var closing: Boolean = false
    private var connectionMonitorJob: Job? = null
    /**
     * Set when a public connect starts and cleared by closeSession.
     */
    @Volatile
    private var connected: Boolean = false
    @Volatile
    private var lastStatus: SessionStatus? = null
    /**
     * Created anew in startEvlaBex before the channels exist; reading one before the first public
     * connect throws UninitializedPropertyAccessException.
     */
    internal lateinit var controlChannelOpen: CompletableDeferred<Unit>
    private lateinit var clipboardChannelOpen: CompletableDeferred<Unit>
    internal lateinit var transferChannelOpen: CompletableDeferred<Unit>
    private lateinit var iceGatheringComplete: CompletableDeferred<Unit>
    private lateinit var firstCandidateGathered: CompletableDeferred<Unit>
    /**
     * A fresh id per LAN connect, sent as the streamId of that connect's offer.
     */
    private var streamId: String? = null
    internal var dataState: Job? = null
    @Volatile
    internal var clientState: RemoteLatencySample? = null
    @Volatile
    internal var channelConfig: RemoteLatencyDecision? = null
    internal var peerConnection: PeerConnection? = null
    internal var controlChannel: DataChannel? = null
    private var clipboardChannel: DataChannel? = null
    private var transferChannel: DataChannel? = null
    private var sessionCoordinator: SessionCoordinator? = null
    /**
     * The kernel SessionController and the session id its active handle must be bound to;
     * captureFrame and syncVideoTrack only act while both match the handle.
     */
    var session: SessionController? = null
    var sessionId: String? = null
    /**
     * Monitor for the kernel and public controller fields (synchronized and runLocked), and holder
     * of the pending timeout and watchdog task that endSession clears.
     */
    val stateLock = TimedSession("remote-session")
    /**
     * While set, public transfers, clipboard writes and source switches go through this controller
     * and its link instead of the DataChannels; closeSession clears it.
     */
    private var startController: SessionController? = null
    // The EvlaBex controller of the public session that startEvlaBex opened.
    private var evlaBexController: EvlaBexController? = null
    // Routed input target that takes input in place of the control channel; none is set while the channel carries it.
    private var inputRouter: InputRouter? = null

    /**
     * A UUID without dashes is exactly 32 hex digits, so take(32) keeps all of them and every id
     * is 40 characters starting with "android_".
     */
    private fun newClientId(): String =
        "android_" + UUID.randomUUID().toString().replace("-", "").take(32)

    /**
     * Both coordinates are clamped to 0..1, so (1.3, -0.2) is sent as (1.0, 0.0).
     */
    fun pointerPosition(x: Double, y: Double): JsonObject = pointerPayload(x, y)

    // Records a reached connect stage on the active trace; failures are ignored.
    fun markStageReached(stage: ConnectionStage) {
        val now = SystemClock.elapsedRealtime()
        runCatching {
            synchronized(connectTimeline) {
                // Without an active trace there is nothing to record and the call returns quietly.
                val record = connectTimeline.progress ?: return@synchronized
                // A finished trace, or a stage already reached, is left as is, so each stage keeps
                // the time it was first reached.
                if (!record.finished && !record.hasReached(stage)) {
                    connectTimeline.update(record.advance(stage, StageStatus.REACHED, now, null))
                }
            }
        }
    }

    /**
     * The caller passes the generation it started under; once closeSession has moved the counter
     * on, this throws java.util.concurrent.CancellationException, which coroutines treat as
     * cancellation rather than failure.
     */
    fun blockIfCancelled(generation: Int) {
        if (this.generation.get() != generation) {
            throw CancellationException("文件传输所属连接已结束")
        }
    }

    /**
     * Sends a renew request over the control channel and waits for the host's answer; a parsed
     * error becomes an IllegalStateException, and a missing grant in the answer an
     * IllegalArgumentException.
     */
    internal suspend fun renewLease(grant: EvlaBexGrantLease) {
        val requestId = allocateId()
        val pending = CompletableDeferred<JsonObject>()
        // The waiter is registered before sending so a fast reply finds it; an id still taken by
        // another renewal (possible after allocateId wraps) aborts the request.
        if (listeners.putIfAbsent(requestId, pending) != null) {
            throw IllegalStateException("公网授权续租请求冲突")
        }
        try {
            sendControl(LeaseMessages.renewRequest(requestId, grant))
            // On timeout a TimeoutCancellationException leaves here; authorizeSession catches any
            // failure and tries again five seconds later.
            val response = withTimeout(8000L) { pending.await() }
            val renewal = LeaseMessages.parseRenewal(response, requestId, grant)
            if (renewal.error != null) {
                throw IllegalStateException(renewal.error)
            }
            val renewed = renewal.grant ?: throw IllegalArgumentException("公网授权续租响应无效")
            // A grant replaced in the meantime is left untouched.
            if (activeGrant === grant) {
                activeGrant = renewed
                mediaState.value = mediaState.value.copy(grantExpiresAt = renewed.grantExpiresAt)
            }
        } finally {
            // Removed in every case, so a late answer for this id finds no waiter.
            listeners.remove(requestId)
        }
    }

    // Sends a public transfer request over the public session link when one is bound,
    // otherwise over the transfer DataChannel, and validates the response envelope.
    suspend fun requestPublicTransfer(operation: String, payload: JsonObject): JsonObject {
        coroutineContext.ensureActive()
        // A TransferGeneration element in the coroutine context pins the transfer to the
        // connection it was started for; without one the current generation is used.
        val transferGeneration = coroutineContext[TransferGeneration.Key]?.generation ?: generation.get()
        blockIfCancelled(transferGeneration)
        // Only list, upload.create, upload.chunk and download.chunk are accepted.
        if (operation !in publicTransferOperations) {
            throw IllegalArgumentException("公网文件操作无效")
        }
        val requestId = allocateId()
        val request = buildJsonObject {
            put("type", "public-transfer-request")
            put("schemaVersion", 1)
            put("requestId", requestId)
            put("operation", operation)
            put("payload", payload)
        }
        // With a public controller bound, its current link must exist, carry the session id held
        // in key, and be open; a missing link throws IllegalStateException and a mismatch fails
        // the check.
        val publicRoute = synchronized(clock) {
            val controller = startController
            if (controller == null) {
                null
            } else {
                val link = controller.currentLink() ?: throw IllegalStateException("连接已中断，请重试")
                check(key == link.binding.sessionId && PublicLink.isOpen(link))
                controller to link
            }
        }
        val response: JsonObject
        if (publicRoute == null) {
            // The DataChannel route needs a valid public grant.
            requireActive()
            val channel = transferChannel ?: throw IllegalArgumentException("公网文件通道尚未连接")
            if (channel.state() != DataChannel.State.OPEN) {
                // Polls every 50 ms for up to 10 s, re-reading transferChannel each time; running
                // out throws TimeoutCancellationException.
                withTimeout(10000L) {
                    while (transferChannel?.state() != DataChannel.State.OPEN) {
                        delay(50L)
                    }
                }
            }
            blockIfCancelled(transferGeneration)
            // A reconnect during the wait can swap in a new channel, so the captured channel must
            // still be the current one and open.
            if (channel !== transferChannel || channel.state() != DataChannel.State.OPEN) {
                throw IllegalArgumentException("公网文件通道尚未连接")
            }
            val bytes = request.toString().toByteArray(Charsets.UTF_8)
            // The limit is on the UTF-8 bytes of the whole JSON request, 65536 bytes.
            if (bytes.size > 65536) {
                throw IllegalArgumentException("公网文件请求超过 64 KiB")
            }
            val pending = CompletableDeferred<JsonObject>()
            // Registered before sending so an immediate reply is not lost.
            if (answers.putIfAbsent(requestId, pending) != null) {
                throw IllegalStateException("公网文件请求冲突")
            }
            response = try {
                // Waits up to 10 s for earlier frames to leave the channel's buffer, checking the
                // generation every 50 ms, then sends, then allows 20 s for the response.
                withTimeout(10000L) {
                    while (channel.bufferedAmount() > 0L) {
                        blockIfCancelled(transferGeneration)
                        delay(50L)
                    }
                }
                blockIfCancelled(transferGeneration)
                if (!channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))) {
                    throw IllegalArgumentException("公网文件请求发送失败")
                }
                withTimeout(20000L) { pending.await() }
            } finally {
                answers.remove(requestId)
            }
        } else {
            // The controller's request lane "transfer" carries the same JSON; afterwards the
            // controller and link must still be the bound and open ones, or the check throws.
            val (controller, link) = publicRoute
            response = controller.requests().send(link, "transfer", request, null)
            blockIfCancelled(transferGeneration)
            val stillBound = synchronized(clock) {
                startController === controller && controller.currentLink() === link && PublicLink.isOpen(link)
            }
            check(stillBound)
        }
        blockIfCancelled(transferGeneration)
        // Both routes share the envelope check: the type, schemaVersion 1, the same requestId and
        // the same operation must come back.
        val envelopeKeys = setOf("type", "schemaVersion", "requestId", "operation", "ok")
        if (response["type"]?.jsonPrimitive?.contentOrNull != "public-transfer-response" ||
            response["schemaVersion"]?.jsonPrimitive?.intOrNull != 1 ||
            response["requestId"]?.jsonPrimitive?.intOrNull != requestId ||
            response["operation"]?.jsonPrimitive?.contentOrNull != operation
        ) {
            throw IllegalArgumentException("公网文件响应绑定无效")
        }
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull
            ?: throw IllegalStateException("公网文件响应结果无效")
        if (!ok) {
            // An error response must have exactly the envelope keys plus errorCode; a code from
            // publicTransferErrorCodes is then thrown as the message of an IllegalStateException.
            if (response.keys != envelopeKeys + "errorCode") {
                throw IllegalArgumentException("公网文件错误响应结构无效")
            }
            val errorCode = response["errorCode"]?.jsonPrimitive?.contentOrNull
            if (errorCode !in publicTransferErrorCodes) {
                throw IllegalArgumentException("公网文件错误码无效")
            }
            throw IllegalStateException(errorCode)
        }
        // A success must have exactly the envelope keys plus result, and jsonObject throws
        // IllegalArgumentException when result is not an object.
        if (response.keys != envelopeKeys + "result") {
            throw IllegalArgumentException("公网文件成功响应结构无效")
        }
        val result = response["result"] ?: throw IllegalStateException("公网文件响应内容无效")
        return result.jsonObject
    }

    fun requireLanSession(): ControllerLanSession =
        lanSession ?: throw IllegalArgumentException("没有活动LAN会话")

    /** The LAN session in use, or null while there is none. */
    fun currentLanSession(): ControllerLanSession? = lanSession

    /**
     * Finalizes a prepared LAN source switch ("commit" or "abort") at [baseUrl] with [token] within [timeoutMs];
     * [frameBinding] and [mediaMid] are the values the host's prepare answer gave. Only the LAN session still in use
     * may finalize; anything else throws.
     */
    suspend fun finalizeLanSourceSwitch(
        grant: ControllerLanSession,
        timeoutMs: Int,
        baseUrl: String,
        token: String,
        sourceId: String,
        action: String,
        frameBinding: String,
        mediaMid: String,
    ) {
        // The caller's LAN session must be the one still in use, compared by identity.
        require(requireLanSession() === grant) { "局域网媒体授权或连接代次已经变化" }
        // The whole POST, including the current activeMid, must finish within timeoutMs or
        // TimeoutCancellationException is thrown.
        withTimeout(timeoutMs.toLong()) {
            config.postJson(baseUrl, "/v1/remote/source-switch/finalize", token, buildJsonObject {
                put("activeMid", activeMid)
                put("sourceId", sourceId)
                put("action", action)
                put("frameBinding", frameBinding)
                put("mediaMid", mediaMid)
            })
        }
    }

    /**
     * Confirms to the LAN host on [connection] that the controller accepts the identity of capture source
     * [sourceId] at capture sequence [sequence] now, and returns the host's reply (path and fields are guesses
     * from the name).
     */
    suspend fun acceptIdentityNow(connection: ControllerLanSession, sourceId: String, sequence: Long): JsonObject =
        config.postCommand(connection, "/v1/remote/capture/identity/accept", sourceId, buildJsonObject { put("sequence", sequence) })

    /** Like [acceptIdentityNow], for the window list of capture source [sourceId] (path is a guess). */
    suspend fun acceptWindowListNow(connection: ControllerLanSession, sourceId: String, sequence: Long): JsonObject =
        config.postCommand(connection, "/v1/remote/capture/window-list/accept", sourceId, buildJsonObject { put("sequence", sequence) })

    /**
     * Moves the remote pointer to a normalized point, as PointerMoveCoroutine sends it ("pointer-move", not
     * replacing a queued one); held presses follow the finger with it. PointerMoveAction is its LAN fallback.
     */
    suspend fun movePointer(x: Double, y: Double) {
        // With replace false the move is sent without acknowledgement, and sendCommand may drop it
        // while the control channel's buffer is over its threshold.
        sendCommand("pointer-move", pointerPayload(x, y), false, false, PointerMoveAction(this, x, y, null))
    }

    /**
     * Covers three cases: a bootstrap reveal of the primary screen on the already bound MID, a
     * re-selection of the current source, and a full prepare, first-frame and commit exchange with
     * the host; acknowledgeFrame only decides whether stages are reported to the switch tracker.
     */
    suspend fun switchPublicSource(
        source: RemoteCaptureSource,
        acknowledgeFrame: Boolean,
    ): PublicSourceSwitchResult {
        require(mediaState.value.transport == "public") {
            "当前不是公网会话"
        }
        // Source ids must be between 1 and 512 characters.
        require(source.id.length in 1..512) { "公网来源无效" }
        val current = captureSource
        // Generation, peer, control channel and pool are captured together here;
        // activateVideoSource checks each of them again after waiting for the frame.
        val operationGeneration = this.generation.get()
        val operationPc = this.peerConnection
        val operationDc = this.controlChannel
        val operationPool = this.framePool
        var captureContext: PublicBootstrapRevealContext? = null
        // The initial primary-screen reveal can reuse the already bound active MID instead of a full switch.
        if (operationPc != null && operationDc != null && operationPool != null) {
            // A failing pool or missing grant only disables the shortcut, so both lookups are
            // wrapped in runCatching.
            val activeMid = runCatching { operationPool.activeMid() }.getOrNull()
            val activeMidTrack = activeMid?.let { freshTracksByMid[it] }
            val operationLease = runCatching { this.requireActive() }.getOrNull()
            // The shortcut needs a public session still awaiting its first selection of the
            // current primary screen, the "visual.view" capability, no switch running, a connected
            // peer, an open channel, a pool of this generation, and the active MID's track already
            // being videoTrack.
            if (mediaState.value.transport == "public" &&
                mediaState.value.awaitingSourceSelection &&
                source.id == "screen:primary" &&
                source.sourceKind == "screen" &&
                current?.id == source.id &&
                this.allowedCapabilities.contains("visual.view") &&
                !running &&
                operationPc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED &&
                operationDc.state() == DataChannel.State.OPEN &&
                operationPool.generation == operationGeneration &&
                activeMid?.isNotBlank() == true &&
                activeMidTrack != null &&
                this.videoTrack === activeMidTrack &&
                operationLease != null
            ) {
                captureContext = PublicBootstrapRevealContext(
                    generation = operationGeneration,
                    peer = operationPc,
                    channel = operationDc,
                    lease = operationLease,
                    pool = operationPool,
                    activeMediaMid = activeMid,
                    activeTrack = activeMidTrack,
                )
            }
        }
        captureContext?.let { return activateVideoSource(source, it) }
        // Re-selecting the source that is already shown only refreshes the state.
        if (!mediaState.value.awaitingSourceSelection && source.id == current?.id) {
            require(mediaState.value.decodedFirstFrame) { "公网画面首帧尚未到达" }
            val track = videoTrack ?: throw IllegalArgumentException("公网 active MID 视频轨道不可用")
            captureSource = source
            mediaState.value = mediaState.value.copy(
                source = source,
                status = if (mediaState.value.controlReady) "VIDEO + CONTROL" else "VIDEO CONNECTED",
                videoTrack = track,
                awaitingSourceSelection = false,
            )
            return PublicSourceSwitchResult(
                source.id,
                Instant.now().toString(),
                0.0,
                "fresh-mid-v1",
                framePool?.activeMid(),
                null,
            )
        }
        // A second switch entering while one runs fails here with IllegalStateException.
        check(!running) { "公网来源切换仍在执行" }
        val pool = framePool ?: throw IllegalArgumentException("公网 strict fresh-MID 池不可用")
        pool.ensureReady()
        val lease = requireActive()
        val requestId = allocateId()
        val sourceId = source.id
        RemoteIdentityContract.requireValid(lease)
        // A request id of zero or less, or an invalid source id, is rejected before anything is
        // sent.
        require(requestId > 0 && RemoteIdentityContract.isSourceIdValid(sourceId)) { "invalid-public-source-switch-request" }
        val payload = buildJsonObject {
            put("type", "source-switch-request")
            put("schemaVersion", 2)
            put("requestId", requestId)
            put("sessionId", lease.sessionId)
            put("connectionAttemptId", lease.connectionAttemptId)
            put("grantId", lease.grantId)
            put("sourceId", sourceId)
            put("requiredFrameBinding", "fresh-mid-v1")
        }
        val waiter = CompletableDeferred<JsonObject>()
        // The waiter is registered before running is set and before sending; finally removes it
        // whatever happens.
        check(channelsById.putIfAbsent(requestId, waiter) == null) { "公网来源切换请求冲突" }
        // From here sendCommand refuses non-critical input until finally clears the flag.
        running = true
        // Progress flags that decide on failure whether the host may still hold a half-applied switch.
        var requestAttempted = false
        var requestSent = false
        var prepareRejected = false
        var commitRejected = false
        var committed = false
        var prepared: PublicSourceSwitchResult? = null
        var binding: FrameBinding? = null
        try {
            // The host releases all held keys first; this call is critical, so it passes the
            // running check.
            releaseKeysUrgently()
            requestAttempted = true
            if (acknowledgeFrame) {
                errorHandler.reportStage(
                    SwitchStep.PREPARE_REQUEST_SENT,
                    SystemClock.elapsedRealtime(),
                )
            }
            sendControl(payload)
            requestSent = true
            // The host has 15 s to answer the prepare, or TimeoutCancellationException is thrown.
            val response = withTimeout(15_000L) { waiter.await() }
            val parsed = RemoteIdentityContract.parsePrepareResponse(response, requestId, lease, source.id)
            parsed.errorCode?.let {
                // Only a code in invalidSwitchReasons marks the prepare as rejected, which means
                // the host holds no half-applied switch.
                prepareRejected = SwitchErrorCodes.invalidSwitchReasons.contains(it)
                throw IllegalStateException(it)
            }
            prepared = parsed
            if (acknowledgeFrame) {
                errorHandler.reportStage(
                    SwitchStep.HOST_PREPARED,
                    SystemClock.elapsedRealtime(),
                    parsed.switchDurationMs,
                )
            }
            // Only session and connection attempt must match, so a grant renewed meanwhile with a
            // new grant id does not stop the switch.
            val currentLease = requireActive()
            require(
                currentLease.sessionId == lease.sessionId &&
                    currentLease.connectionAttemptId == lease.connectionAttemptId,
            ) { "公网会话在来源切换完成前已经更换" }
            val frameBinding = parsed.frameBinding
                ?: throw IllegalArgumentException("公网来源切换缺少 strict frame binding")
            val mid = parsed.mediaMid ?: throw IllegalArgumentException("公网来源切换缺少 exact MID")
            // The reservation ties the host's MID to this generation and to the request id as
            // text.
            val reserved = pool.reserve(generation.get(), mid, requestId.toString())
            binding = reserved
            // The host's MID must be one of the twelve tracks bound for this peer.
            val track = freshTracksByMid[mid]
                ?: throw IllegalArgumentException("Host返回的公网 MID 不属于当前 receiver map")
            // Up to 5 s for the new track's first frame; a timeout goes to the catch block and
            // aborts the prepared switch.
            awaitFirstFrame(track)
            if (acknowledgeFrame) {
                errorHandler.reportStage(
                    SwitchStep.FIRST_DECODED_FRAME,
                    SystemClock.elapsedRealtime(),
                )
            }
            // The commit is retried once on timeout inside finalizeSourceSwitch.
            val finalizeResult = finalizeSourceSwitch(requestId, lease, source.id, "commit", frameBinding, mid)
            finalizeResult.errorCode?.let {
                // These codes mean the host dropped the switch itself, so no abort is sent
                // afterwards.
                commitRejected = setOf(
                    "switch-failed",
                    "session-expired",
                    "grant-mismatch",
                    "visual-view-required",
                ).contains(it)
                throw IllegalStateException(it)
            }
            if (acknowledgeFrame) {
                errorHandler.reportStage(
                    SwitchStep.FINALIZE_CONFIRMED,
                    SystemClock.elapsedRealtime(),
                )
            }
            // Set before the local updates, so an exception from them still counts as a switch the
            // host applied and ends the session in the catch block.
            committed = true
            // Commits the MID, makes the new track current, moves the frame sink onto it
            // (attachTrack removes the old sink) and restarts the frame probe.
            pool.commit(reserved)
            captureSource = source
            videoTrack = track
            attachTrack(track, generation.get(), source.id)
            frameProbe.lastSample = null
            frameProbe.lastSampleAt = null
            frameProbe.sampleScore = 0.0
            mediaState.value = mediaState.value.copy(
                source = source,
                status = if (mediaState.value.controlReady) "VIDEO + CONTROL" else "VIDEO CONNECTED",
                videoTrack = track,
                decodedFirstFrame = true,
                awaitingSourceSelection = false,
            )
            markStageReached(ConnectionStage.FIRST_DECODED_FRAME)
            return parsed
        } catch (error: Throwable) {
            // Settled means the host holds no half-applied switch: nothing was attempted, nothing
            // was sent, or the prepare was rejected.
            var settled = !requestAttempted || !requestSent || prepareRejected
            val preparedResult = prepared
            // A prepared but uncommitted switch is settled only by a rejected commit or a
            // successful abort.
            if (preparedResult != null && !committed) {
                if (commitRejected) {
                    settled = true
                } else {
                    val frameBinding = requireNotNull(preparedResult.frameBinding)
                    val mid = requireNotNull(preparedResult.mediaMid)
                    // Roll the prepared switch back on the host even if this coroutine is cancelled.
                    settled = withContext(NonCancellable) {
                        runCatching {
                            finalizeSourceSwitch(requestId, lease, source.id, "abort", frameBinding, mid)
                                .errorCode == null
                        }.getOrDefault(false)
                    }
                }
                val reserved = binding
                // The reserved MID is released and retired only after a settled abort, and a
                // failure while retiring makes the switch unsettled again.
                if (settled && reserved != null) {
                    runCatching {
                        pool.release(reserved)
                        pool.states[reserved.mediaMid] = FrameBindingState.RETIRED
                        pool.pending = null
                    }.onFailure { settled = false }
                }
            }
            // An unsettled or already committed switch ends the whole connection; for example an
            // abort that times out twice leaves settled false and the session closes as uncertain.
            if (!settled || committed) {
                endSession("PUBLIC SOURCE SWITCH UNCERTAIN", "来源切换状态无法确认")
            }
            throw error
        } finally {
            channelsById.remove(requestId)
            // Cleared in every case, so input and clipboard writes resume even after a failed
            // switch.
            running = false
        }
    }

    // Passes the sink on only while the active handle belongs to this session and the track is still the current one;
    // failures are swallowed.
    suspend fun captureFrame(track: VideoTrack, sink: VideoSink) {
        // The controller, its active handle and the track are checked together under stateLock;
        // the attach then runs outside the lock.
        val active = synchronized(stateLock) {
            val current = session
            val handle = current?.getActiveHandle()
            if (current != null && handle != null &&
                sessionId == handle.binding.sessionId && mediaState.value.videoTrack === track
            ) {
                Pair(current, handle)
            } else {
                null
            }
        } ?: return
        val (controller, handle) = active
        runCatching {
            val mediaSource = controller.requireMediaSource()
            // The attach and addSink run on Dispatchers.IO, and any failure there is dropped by
            // runCatching.
            withContext(Dispatchers.IO) {
                mediaSource.attachVideoTrack(handle, track)
                track.addSink(sink)
            }
        }
    }

    // Waits up to five seconds for the sink to report a frame; the sink is removed in every case.
    suspend fun awaitFirstFrame(track: VideoTrack) {
        val deferred = CompletableDeferred<Any?>()
        val sink = StatsAndFrameSink(deferred)
        track.addSink(sink)
        try {
            // A timeout throws TimeoutCancellationException, which failStage maps to
            // FIRST_FRAME_TIMEOUT when the first frame is the next step of a traced switch.
            withTimeout(5000L) { deferred.await() }
        } finally {
            track.removeSink(sink)
        }
    }

    /**
     * The request is acknowledged (replace true), and the host's answer must carry an inputMethod
     * object with a boolean available.
     */
    suspend fun getInputMethodStatus(): RemoteInputMethodStatusResponse {
        require(mediaState.value.transport == "public") { "当前不是公网会话" }
        val response = sendCommand(
            type = "input-method-status",
            payload = JsonObject(linkedMapOf()),
            replace = true,
            critical = false,
            block = {},
        )
        val ime = (response["inputMethod"] ?: throw IllegalStateException("公网输入法状态响应无效")).jsonObject
        // Missing language strings become empty and are cut to 64, 32 and 64 characters; handle,
        // imeOpen and nativeMode may stay null.
        val status = RemoteInputMethodStatus(
            handle = ime["handle"]?.jsonPrimitive?.contentOrNull,
            available = ime["available"]?.jsonPrimitive?.booleanOrNull ?: throw IllegalStateException("公网输入法状态响应无效"),
            languageId = ime["languageId"]?.jsonPrimitive?.contentOrNull.orEmpty().take(64),
            languageTag = ime["languageTag"]?.jsonPrimitive?.contentOrNull.orEmpty().take(32),
            languageLabel = ime["languageLabel"]?.jsonPrimitive?.contentOrNull.orEmpty().take(64),
            imeOpen = ime["imeOpen"]?.jsonPrimitive?.booleanOrNull,
            nativeMode = ime["nativeMode"]?.jsonPrimitive?.booleanOrNull,
        )
        // The reply is tied to the current capture source, which must exist.
        return RemoteInputMethodStatusResponse(sourceId = currentCaptureSource().id, inputMethod = status)
    }

    val isAuthorizedSession: Boolean
        get() = synchronized(stateLock) {
            Permit.isActive(session?.requireMediaSource()?.currentSession)
        }

    val activeCapture: Any?
        get() = synchronized(stateLock) {
            session?.getActiveHandle()
        }

    /**
     * Ids stay positive: after Int.MAX_VALUE the counter returns Int.MIN_VALUE, the reset sets it
     * back to 1 when it still holds MIN_VALUE + 1, and the next loop pass returns 1.
     */
    fun allocateId(): Int {
        while (true) {
            val value = ackCounter.getAndIncrement()
            if (value > 0) return value
            // The counter wrapped around; restart the ids at 1.
            ackCounter.compareAndSet(value + 1, 1)
        }
    }

    /**
     * The previous sink is detached first, with errors ignored, so only one KernelVideoSink feeds
     * from this session; callers pass the source id as sessionId.
     */
    fun attachTrack(track: VideoTrack, generation: Int, sessionId: String) {
        val previousTrack = activeVideoTrack
        val previousSink = videoSink
        activeVideoTrack = null
        videoSink = null
        if (previousTrack != null && previousSink != null) {
            runCatching {
                previousTrack.removeSink(previousSink)
            }
        }
        val sink = KernelVideoSink(
            generation = generation,
            session = this,
            sourceId = sessionId,
            track = track,
        )
        activeVideoTrack = track
        videoSink = sink
        track.addSink(sink)
    }

    /**
     * Physical keys are sent without acknowledgement; the block built from the same code, action
     * and repeat runs instead when no control channel is open on a non-public route.
     */
    suspend fun sendMessage(code: String, action: String, repeat: Boolean) {
        sendCommand(
            type = "physical-key",
            payload = buildJsonObject {
                put("code", code)
                put("action", action)
                put("repeat", repeat)
            },
            replace = false,
            critical = false,
            block = physicalKeyBlock(code, action, repeat),
        )
    }

    /**
     * Buttons must be left, right or middle with down or up, and freshClick is only allowed on a
     * left press; the coordinates are clamped to 0..1 and the host must acknowledge.
     */
    suspend fun sendPointerButton(button: String, action: String, x: Double, y: Double, freshClick: Boolean) {
        require(button in setOf("left", "right", "middle") && action in setOf("down", "up"))
        require(!freshClick || (button == "left" && action == "down"))
        require(!freshClick || (button == "left" && action == "down"))
        sendCommand(
            type = "pointer-button",
            payload = buildJsonObject {
                put("normalizedX", x.coerceIn(0.0, 1.0))
                put("normalizedY", y.coerceIn(0.0, 1.0))
                put("button", button)
                put("action", action)
                if (freshClick) {
                    put("freshClick", true)
                }
            },
            replace = true,
            critical = false,
            block = pointerButtonBlock(button, action, x, y),
        )
    }

    /**
     * The formatted record goes to requestSender first, errors ignored; then it is queued, and
     * only the first pending record schedules a drain.
     */
    fun publishRecord(record: SessionRecord) {
        runCatching { requestSender(record.format()) }
        val store = clock
        try {
            synchronized(store) {
                // A queue that refuses the record ends the call without a drain.
                if (!store.offer(record)) return
                store.pendingCount += 1L
                if (store.drainScheduled) return
                store.drainScheduled = true
            }
            try {
                // A failed executor hand-off clears drainScheduled so the next record schedules a
                // drain again.
                store.executor.invoke { store.drain() }
            } catch (throwable: Throwable) {
                synchronized(store) {
                    store.drainScheduled = false
                }
            }
        } catch (ignored: Throwable) {
            // Queue failures never reach the caller.
        }
    }

    /**
     * Same identity check as captureFrame, but it only re-attaches the track to the handle,
     * without a sink and without switching dispatcher.
     */
    suspend fun syncVideoTrack(track: VideoTrack, timestamp: Long) {
        val target = synchronized(stateLock) {
            val controller = session
            val permit = controller?.getActiveHandle()
            if (controller != null && permit != null &&
                sessionId == permit.binding.sessionId && mediaState.value.videoTrack === track
            ) {
                controller to permit
            } else {
                null
            }
        } ?: return
        val (controller, permit) = target
        runCatching {
            controller.requireMediaSource().attachVideoTrack(permit, track)
        }
    }

    /**
     * Acknowledged but not critical, so it is refused while a source switch runs.
     */
    suspend fun releaseKeys() {
        sendCommand(
            type = "release-keys",
            payload = JsonObject(linkedMapOf()),
            replace = true,
            critical = false,
            block = RemoteControlPollTask(this),
        )
    }

    /**
     * Critical, so it passes sendCommand's running check; both source switches call it before
     * asking the host to prepare.
     */
    suspend fun releaseKeysUrgently() {
        sendCommand(
            type = "release-keys",
            payload = JsonObject(linkedMapOf()),
            replace = true,
            critical = true,
            block = RemoteControlPollTask(this),
        )
    }

    suspend fun requestPublicService(operation: String): JsonObject {
        requireChannel()
        val requestId = allocateId()
        // Ids of zero or less and operations outside PublicServiceProtocol.operations are refused;
        // of those only "metrics.snapshot" is sent from here.
        if (requestId <= 0 || operation !in PublicServiceProtocol.operations) {
            throw IllegalArgumentException("invalid-public-service-request")
        }
        // Only snapshot requests are sent from here.
        if (operation != "metrics.snapshot") {
            throw IllegalArgumentException("invalid-public-service-request")
        }
        val request = buildJsonObject {
            put("type", "public-service-request")
            put("schemaVersion", 1)
            put("requestId", requestId)
            put("operation", operation)
            put("sourceId", JsonNull)
        }
        // Registered before sending, answered within 10 s, and removed in finally.
        val deferred = CompletableDeferred<JsonObject>()
        if (callbacks.putIfAbsent(requestId, deferred) != null) {
            throw IllegalStateException("公网服务请求冲突")
        }
        try {
            sendControl(request)
            val response = withTimeout(10000L) { deferred.await() }
            val result = PublicServiceProtocol.parseResponse(requestId, response, operation)
            result.error?.let { throw IllegalStateException(it) }
            return result.payload ?: throw IllegalArgumentException("invalid-public-service-response")
        } finally {
            callbacks.remove(requestId)
        }
    }

    /**
     * Asks the host for its source list over the control channel; startEvlaBex uses it once the
     * control channel is open.
     */
    internal suspend fun requestSourceCatalog(): PublicSourceCatalogResult {
        requireChannel()
        val requestId = allocateId()
        val deferred = CompletableDeferred<JsonObject>()
        if (cache.putIfAbsent(requestId, deferred) != null) {
            throw IllegalStateException("公网来源目录请求冲突")
        }
        try {
            sendControl(PublicServiceProtocol.catalogRequest(requestId))
            // The host has 8 s to answer.
            val response = withTimeout(8000L) { deferred.await() }
            return PublicServiceProtocol.parseCatalog(response, requestId)
        } finally {
            cache.remove(requestId)
        }
    }

    private class FileTransferListener(
        private val channel: DataChannel,
        private val observer: DataChannel.Observer
    ) {
        fun release() {
            channel.unregisterObserver()
        }
    }

    /**
     * Sends the source-switch finalize request over the control channel and waits for the
     * host's confirmation; a timed-out attempt is retried once.
     */
    internal suspend fun finalizeSourceSwitch(
        requestId: Int,
        lease: EvlaBexGrantLease,
        sourceId: String,
        action: String,
        frameBinding: String,
        mediaMid: String
    ): PublicSourceSwitchFinalizeResult {
        RemoteIdentityContract.requireValid(lease)
        // Requires a positive request id, a valid source id, commit or abort, the "fresh-mid-v1"
        // binding and a MID matching mediaMidPattern.
        require(
            requestId > 0 &&
            RemoteIdentityContract.isSourceIdValid(sourceId) &&
            action in setOf("commit", "abort") &&
            frameBinding == "fresh-mid-v1" &&
            RemoteIdentityContract.mediaMidPattern.matches(mediaMid)
        ) { "invalid-public-source-switch-finalize" }
        val payload = buildJsonObject {
            put("type", "source-switch-finalize")
            put("schemaVersion", 2)
            put("requestId", requestId)
            put("sessionId", lease.sessionId)
            put("connectionAttemptId", lease.connectionAttemptId)
            put("grantId", lease.grantId)
            put("sourceId", sourceId)
            put("action", action)
            put("requiredFrameBinding", "fresh-mid-v1")
            put("frameBinding", frameBinding)
            put("mediaMid", mediaMid)
        }
        // Two attempts with the same request id: only a TimeoutCancellationException is retried,
        // while any other failure leaves at once, so the worst case is two 15 s waits.
        val attempts = 2
        var lastError: Throwable? = null
        repeat(attempts) {
            val response = CompletableDeferred<JsonObject>()
            // The first attempt's waiter is gone by the time of the retry, so putIfAbsent only
            // fails if another request took this id.
            if (channelsById.putIfAbsent(requestId, response) != null) {
                throw IllegalStateException("公网来源切换确认请求冲突")
            }
            try {
                sendControl(payload)
                return RemoteIdentityContract.parseSourceSwitchFinalize(
                    withTimeout(15_000) { response.await() },
                    requestId,
                    lease,
                    sourceId,
                    action,
                    frameBinding,
                    mediaMid
                )
            } catch (failure: TimeoutCancellationException) {
                lastError = failure
            } finally {
                // Removes only this attempt's waiter, so an entry another request put under the
                // same id stays.
                channelsById.remove(requestId, response)
            }
        }
        // After two timeouts the last TimeoutCancellationException is thrown.
        throw requireNotNull(lastError)
    }

    /**
     * Returns the current grant after validating it; without one it throws
     * IllegalArgumentException.
     */
    internal fun requireActive(): EvlaBexGrantLease =
        activeGrant?.also { RemoteIdentityContract.requireValid(it) }
            ?: throw IllegalArgumentException("公网会话授权不可用")

    internal fun currentCaptureSource(): RemoteCaptureSource =
        captureSource ?: throw IllegalArgumentException("没有选择远程窗口")

    /**
     * Waits for the active MID's first frame, then checks every captured piece again, since the
     * connection can change during the wait; only then is the source shown.
     */
    private suspend fun activateVideoSource(
        source: RemoteCaptureSource,
        reveal: PublicBootstrapRevealContext
    ): PublicSourceSwitchResult {
        awaitFirstFrame(reveal.activeTrack)
        val grant = requireActive()
        require(
            reveal.generation == generation.get() &&
            peerConnection === reveal.peer &&
            reveal.peer.connectionState() == PeerConnection.PeerConnectionState.CONNECTED &&
            controlChannel === reveal.channel &&
            reveal.channel.state() == DataChannel.State.OPEN &&
            activeGrant === reveal.lease &&
            grant == reveal.lease &&
            captureSource?.id == source.id &&
            mediaState.value.awaitingSourceSelection &&
            allowedCapabilities.contains("visual.view") &&
            framePool === reveal.pool &&
            reveal.pool.generation == reveal.generation &&
            reveal.pool.activeMid() == reveal.activeMediaMid &&
            freshTracksByMid[reveal.activeMediaMid] === reveal.activeTrack &&
            videoTrack === reveal.activeTrack
        ) { "公网初始桌面画面已经失效" }
        captureSource = source
        videoTrack = reveal.activeTrack
        attachTrack(reveal.activeTrack, reveal.generation, source.id)
        // The stats baseline restarts for the revealed track.
        eventTracker.lastStats = null
        eventTracker.lastTimestamp = null
        eventTracker.lastValue = 0.0
        mediaState.value = mediaState.value.copy(
            source = source,
            status = if (mediaState.value.controlReady) "VIDEO + CONTROL"
            else "VIDEO CONNECTED",
            videoTrack = reveal.activeTrack,
            decodedFirstFrame = true,
            awaitingSourceSelection = false
        )
        markReached(this, ConnectionStage.FIRST_DECODED_FRAME)
        return PublicSourceSwitchResult(
            source.id,
            Instant.now().toString(),
            0.0,
            "fresh-mid-v1",
            reveal.activeMediaMid,
            null
        )
    }

    /**
     * Returns the host's acknowledgement when replace is true and a synthetic {"ok": true}
     * otherwise; replace is sent to the host as expectAck.
     */
    internal suspend fun sendCommand(
        type: String,
        payload: JsonObject,
        replace: Boolean,
        critical: Boolean,
        block: suspend () -> Unit
    ): JsonObject {
        // A routed input target takes the event instead of the control channel.
        val route = stateLock.runLocked { inputRouter?.route() }
        // The router's triple is the relay, the target and the current source; its sourceId and
        // sourceEpoch are merged into the body.
        if (route != null) {
            val (relay, target, current) = route
            val request = buildJsonObject {
                put("kind", type)
                put(
                    "body",
                    JsonObject(
                        payload + mapOf(
                            "sourceId" to JsonPrimitive(current.sourceId),
                            "sourceEpoch" to JsonPrimitive(current.sourceEpoch)
                        )
                    )
                )
            }
            // A false result from the relay's input channel means the input was not taken and
            // throws RemoteInputException.
            if (!relay.inputChannel().handlePointerEvent(target, request)) {
                throw RemoteInputException("输入未提交")
            }
            return buildJsonObject { put("ok", true) }
        }
        // While running is set, input goes through only for callers that pass critical.
        check(!running || critical) { "来源切换完成前已暂停远程输入" }
        val channel = controlChannel
        // Without an open control channel a public session throws, while other routes run block
        // (the local fallback) and report ok.
        if (channel == null || channel.state() != DataChannel.State.OPEN) {
            check(mediaState.value.transport != "public") { "公网实时输入通道尚未连接" }
            block()
            return buildJsonObject { put("ok", true) }
        }
        // A counter value below 1 is sent as 1.
        val requestId = requestCounter.getAndIncrement().let { if (it < 1) 1 else it }
        // Unacknowledged pointer moves are dropped once more than 65536 bytes, or 16384 with the
        // protect action, wait in the buffer; at 20000 buffered bytes a move is dropped only with
        // the protect action.
        val protect = channelConfig?.actions?.contains("protect-control-channel") == true
        if (!replace && type == "pointer-move") {
            if (channel.bufferedAmount() > if (protect) 16_384L else 65_536L) {
                return buildJsonObject { put("ok", true) }
            }
        }
        val request = buildJsonObject {
            put("requestId", requestId)
            // Every command names the current capture source, and sending without one throws.
            put("sourceId", currentCaptureSource().id)
            put("kind", type)
            put("body", payload)
            put("expectAck", replace)
        }
        // Unacknowledged kinds are sent once, and a false send throws IllegalArgumentException.
        if (!replace) {
            require(channel.send(DataChannel.Buffer(ByteBuffer.wrap(request.toString().toByteArray()), false))) {
                "低延迟输入发送失败"
            }
            return buildJsonObject { put("ok", true) }
        }
        val deferred = CompletableDeferred<JsonObject>()
        // Waiter and send time are stored before sending so a fast acknowledgement finds them; the
        // time is in elapsedRealtimeNanos for latency measurement.
        pendingCalls[requestId] = deferred
        handlers[requestId] = SystemClock.elapsedRealtimeNanos()
        // The lazy message only runs when the send fails, and then it clears both entries before
        // the IllegalStateException is thrown.
        check(channel.send(DataChannel.Buffer(ByteBuffer.wrap(request.toString().toByteArray()), false))) {
            pendingCalls.remove(requestId)
            handlers.remove(requestId)
            "低延迟输入发送失败"
        }
        return try {
            // The host has 3 s to acknowledge; for the input kinds in inputActionTypes the
            // acknowledgement marks FIRST_INPUT_ACK, which is recorded only once per trace.
            withTimeout(3_000) { deferred.await() }.also {
                if (type in inputActionTypes) markReached(this, ConnectionStage.FIRST_INPUT_ACK)
            }
        } finally {
            pendingCalls.remove(requestId)
            handlers.remove(requestId)
        }
    }

    /**
     * Two attempts: each checks that profile is still the held LAN profile and the generation
     * unchanged, cancellation is rethrown at once, and any other error is retried once before the
     * last one is thrown.
     */
    suspend fun connectLan(
        profile: RemoteProfile,
        generation: Int,
        deviceId: String,
        serviceUrl: String,
        sourceKind: String,
        displayId: String?,
        windowKey: String?,
        contentHint: String,
    ): ControllerCaptureSession {
        var lastError: Throwable? = null
        repeat(2) {
            try {
                val current = requireNotNull(lanProfile) { "局域网媒体授权不可用" }
                require(generation == this.generation.get() && current === profile) {
                    "局域网媒体授权或连接代次已经变化"
                }
                return requireLanSession().connect(profile, serviceUrl, deviceId, clientId, sourceKind, displayId, windowKey, contentHint)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
            }
        }
        throw requireNotNull(lastError)
    }

    fun hasActiveSession(): Boolean = synchronized(stateLock) { session != null }

    /**
     * Binds exactly twelve distinct MIDs from the host's answer to the peer's received video
     * tracks, makes the active one videoTrack and resets the first-frame state.
     */
    fun bindFreshTracks(
        peer: PeerConnection,
        midRuntimeVersion: String,
        midOrder: List<String>,
        midActive: String,
        generation: Int,
        waitingForFirstFreshTrack: Boolean,
    ): VideoTrack {
        // Runtime "fresh-mid-v1", the current generation and the current peer are required, along
        // with twelve distinct MIDs that include the active one.
        require(midRuntimeVersion == "fresh-mid-v1" && generation == this.generation.get() && peerConnection === peer && midOrder.size == 12 && midOrder.distinct().size == midOrder.size && midActive in midOrder) { "strict-fresh-mid-session-mismatch" }
        // Transceivers are selected by the kind of their receiver's track, and each must already
        // have a MID after the remote description is set.
        val videoTransceivers = peer.transceivers.filter { it.receiver.track()?.kind() == "video" }
        val tracks = videoTransceivers.associate { transceiver ->
            val mid = requireNotNull(transceiver.mid) { "strict-fresh-mid-session-mismatch" }
            mid to
                (transceiver.receiver.track() as? VideoTrack ?: error("strict-fresh-mid-session-mismatch"))
        }
        // The peer's video MIDs must be exactly the host's list, with no extra or missing one.
        require(tracks.size == 12 && tracks.keys == midOrder.toSet()) { "strict-fresh-mid-session-mismatch" }
        // The old pool is released before the new one, with the active MID and order, takes its
        // place.
        framePool?.release()
        framePool = FrameBindingPool(generation, midActive, midOrder)
        freshTracksByMid.clear()
        freshTracksByMid.putAll(tracks)
        val active = requireNotNull(freshTracksByMid[midActive]) { "strict-fresh-mid-active-track-missing" }
        videoTrack = active
        // The stats baseline restarts for the newly bound track.
        eventTracker.lastStats = null
        eventTracker.lastTimestamp = null
        eventTracker.lastValue = 0.0
        val state = mediaState.value
        // LAN connects pass true and show FIRST FRAME; public connects keep their status.
        mediaState.value = state.copy(
            status = if (waitingForFirstFreshTrack) "FIRST FRAME" else state.status,
            firstFrameAtElapsedMs = null,
            decodedFirstFrame = false,
        )
        return active
    }

    // Shows a connect status with its error; a null error clears the previous one.
    private fun setStatus(status: String, error: String?) {
        mediaState.update { it.copy(status = status, error = error) }
    }

    /**
     * Ends the current connection: its late callbacks are ignored (the generation moves on), its
     * jobs, channels and peer are closed, and the media state keeps only the final status and
     * reason.
     */
    private fun closeSession(status: String, reason: String?) {
        generation.incrementAndGet()
        active = false
        connected = false
        running = false
        // Cancelling these jobs stops the lease loop, connection monitor, transport watcher or
        // trickle exchange of the ending connection.
        listOf(connectJob, connectionMonitorJob, dataState, leaseJob, mediaJob).forEach { it?.cancel() }
        // Close errors are ignored so the rest of the teardown always runs.
        listOf(controlChannel, clipboardChannel, transferChannel).forEach { channel -> runCatching { channel?.close() } }
        controlChannel = null
        clipboardChannel = null
        transferChannel = null
        runCatching { peerConnection?.close() }
        peerConnection = null
        framePool?.release()
        framePool = null
        freshTracksByMid.clear()
        videoTrack = null
        activeGrant = null
        startController = null
        lanSession = null
        mediaState.value = RemoteMediaState(status = status, error = reason)
    }

    /**
     * Keeps the public grant alive: it is renewed 60 s before it expires, a failed renewal is
     * retried every 5 s until expiry, and an expired grant ends the session. A newer lease or
     * connection stops the loop.
     */
    private fun registerGrantLease(lease: EvlaBexGrantLease) {
        // Only one lease loop runs at a time; a new lease cancels the previous loop.
        leaseJob?.cancel()
        // The loop stops once closeSession has moved the generation past this value.
        val leaseGeneration = generation.get()
        leaseJob = coroutineScope.launch { authorizeSession(lease, leaseGeneration) }
    }

    /** The lease loop of [registerGrantLease]: keeps the session of [leaseGeneration] authorized from [lease] on. */
    private suspend fun authorizeSession(lease: EvlaBexGrantLease, leaseGeneration: Int) {
        // Example: a grant expiring at T sleeps until T minus 60 s; a successful renewal replaces
        // activeGrant, which ends the inner loop, and the outer loop then sleeps toward the new
        // expiry; if renewals fail until T, activeGrant is still the same grant and the session
        // ends as session-expired.
        var grant = lease
        while (generation.get() == leaseGeneration) {
            val expiresAt = Instant.parse(grant.grantExpiresAt)
            // A grant already within 60 s of expiry gives a negative wait, which is raised to
            // zero.
            delay(maxOf(0L, expiresAt.minusSeconds(60L).toEpochMilli() - System.currentTimeMillis()))
            while (activeGrant === grant && Instant.now().isBefore(expiresAt)) {
                if (runCatching { renewLease(grant) }.isFailure) delay(5000L)
            }
            // A cleared grant means the session already ended, so the loop just stops.
            val renewed = activeGrant ?: return
            if (generation.get() != leaseGeneration) return
            if (renewed === grant) {
                endSession("PUBLIC FAILED", "session-expired")
                return
            }
            grant = renewed
        }
    }

    /**
     * Picks the failure kind from the first step not yet reached, in SwitchStep declaration order;
     * a finished trace, or no step after the current index, records nothing.
     */
    fun failStage(error: Throwable) {
        val completed = synchronized(errorHandler) {
            if (errorHandler.finished) return
            val index = errorHandler.stageIndex
            SwitchStep.values().getOrNull(index + 1)
        } ?: return
        // Cancellation always counts as CANCELLED; if HOST_PREPARED is next the host never
        // confirmed the prepare, and if FIRST_DECODED_FRAME is next only a timeout counts as a
        // first-frame timeout, other errors falling to the connected check.
        val stage = when {
            error is CancellationException -> KeyInitContinuation.CANCELLED
            completed == SwitchStep.HOST_PREPARED -> KeyInitContinuation.PREPARE_FAILED
            completed == SwitchStep.FIRST_DECODED_FRAME && error is TimeoutCancellationException -> KeyInitContinuation.FIRST_FRAME_TIMEOUT
            completed == SwitchStep.FINALIZE_CONFIRMED -> KeyInitContinuation.FINALIZE_FAILED
            mediaState.value.connected -> KeyInitContinuation.UNKNOWN
            else -> KeyInitContinuation.SESSION_UNCERTAIN
        }
        runCatching { errorHandler.failStage(SystemClock.elapsedRealtime(), stage) }
    }

    /**
     * Acknowledged and not critical, so it is refused while a switch runs.
     */
    suspend fun sendKeyboardHeartbeat() {
        sendCommand("keyboard-heartbeat", JsonObject(mutableMapOf()), true, false) { }
    }

    /**
     * Needs a kernel session with an active handle and the primary screen as current source;
     * source id and epoch go to requestMediaProjection, and a null result from runIfUnlocked
     * throws IllegalStateException.
     */
    suspend fun startScreenCapture(requestMediaProjection: RequestMediaProjection): Boolean {
        val projection = commandQueue
        val state = mediaState
        val mutation = checkNotNull(synchronized(stateLock) { session })
        val transitionView = checkNotNull(mutation.getActiveHandle())
        val activeSourceId = checkNotNull(state.value.source?.id)
        val activeSourceEpoch = state.value.sourceEpoch
        check(activeSourceId == "screen:primary")
        val captureReady =
            checkNotNull(projection.runIfUnlocked { requestMediaProjection(mutation, transitionView, activeSourceId, activeSourceEpoch) })
        return captureReady
    }

    /**
     * Identity is captured before waiting for commandQueue and checked again under it, so a
     * session, handle, source or epoch change while queued throws instead of selecting on a new
     * session.
     */
    suspend fun startRemoteCapture(displayId: String?, fps: Long, windowKey: String?, resetAdaptation: Boolean): Boolean {
        val transitionMonitor = mediaState
        val identityError = fun(): Throwable = IllegalStateException("strict-fresh-mid-capture-mismatch")
        val mutation = synchronized(stateLock) { session } ?: throw identityError()
        val transitionView = mutation.getActiveHandle() ?: throw identityError()
        val activeSourceId = transitionMonitor.value.source?.id ?: throw identityError()
        val activeSourceEpoch = transitionMonitor.value.sourceEpoch
        if (activeSourceId != "screen:primary") throw identityError()
        return commandQueue.withLock {
            if (synchronized(stateLock) { session } !== mutation || mutation.getActiveHandle() !== transitionView ||
                transitionMonitor.value.source?.id != activeSourceId || transitionMonitor.value.sourceEpoch != activeSourceEpoch
            ) {
                throw identityError()
            }
            // The result is true only when the host answered with ok true.
            mutation.selectCapture(transitionView, displayId, fps, windowKey, resetAdaptation)
        }
    }

    /**
     * Gives an empty list when there is no kernel session or active handle, or when runIfUnlocked
     * returns null.
     */
    suspend fun listRemoteSources(): List<RemoteCaptureSource> {
        val mutation = synchronized(stateLock) { session } ?: return emptyList<RemoteCaptureSource>()
        val transitionView = mutation.getActiveHandle() ?: return emptyList<RemoteCaptureSource>()
        val transitionMonitor = commandQueue.runIfUnlocked {
            mutation.listCaptureSources(transitionView)
        } ?: return emptyList<RemoteCaptureSource>()
        return transitionMonitor
    }

    /**
     * False without a session, handle or source; under commandQueue the session and handle must be
     * unchanged, or the check throws, and the media must be connected on the same source and
     * epoch, with a decoded frame when requireFreshFrame is set.
     */
    suspend fun isCaptureReady(requireFreshFrame: Boolean): Boolean {
        val transitionView = mediaState
        val mutation = synchronized(stateLock) { session } ?: return false
        val transitionMonitor = mutation.getActiveHandle() ?: return false
        val activeSourceId = transitionView.value.source?.id ?: return false
        val activeSourceEpoch = transitionView.value.sourceEpoch
        return commandQueue.runIfUnlocked {
            check(synchronized(stateLock) { session } === mutation && mutation.getActiveHandle() === transitionMonitor) { "strict-fresh-mid-capture-mismatch" }
            val media = transitionView.value
            media.connected &&
                media.source?.id == activeSourceId &&
                media.sourceEpoch == activeSourceEpoch &&
                (!requireFreshFrame || media.decodedFirstFrame)
        } ?: false
    }

    /** Switches the LAN media to [source], committing the host's fresh MID once its first frame arrives. */
    suspend fun switchLanSource(
        request: ControllerLanSession,
        source: RemoteCaptureSource,
        trace: SwitchRequest?,
        startTime: Long,
    ): RemoteLanSourceSwitchPrepareResponse {
        // A switch is traced only when a trace is given and the source differs; re-selecting the
        // current source records no stages.
        val tracePresent = trace != null && source.id != captureSource?.id

        if (tracePresent) {
            errorHandler.startSwitch(
                requireNotNull(trace),
                ChunkRequest.LAN_STABLE,
                startTime,
            )
        }

        try {
            // switchLock serialises LAN switches; the checks below run inside it, so each sees the
            // state the previous switch left.
            return switchLock.withLock {
                if (mediaState.value.transport != "lan") {
                    throw IllegalArgumentException("当前不是局域网媒体会话")
                }

                val grant = lanSession ?: throw IllegalArgumentException("局域网媒体授权不可用")

                // The caller's session must be for the same host device as the held LAN session.
                if (grant.hostDeviceId != request.hostDeviceId) {
                    throw IllegalArgumentException("局域网媒体授权已经变化")
                }

                if (!grant.grantedCapabilities.contains("visual.view")) {
                    throw IllegalArgumentException("会话没有画面权限")
                }

                peerConnection ?: throw IllegalArgumentException("局域网 PeerConnection 不可用")
                val controlChannel = controlChannel ?: throw IllegalArgumentException("局域网控制通道不可用")

                if (controlChannel.state() != DataChannel.State.OPEN) {
                    throw IllegalArgumentException("局域网控制通道尚未连接")
                }

                val currentSource = captureSource ?: throw IllegalArgumentException("局域网当前来源不可用")
                val pool = framePool ?: throw IllegalArgumentException("局域网 strict fresh-MID 池不可用")
                val activeTrack = freshTracksByMid[pool.activeMid()]
                    ?: throw IllegalArgumentException("局域网 active MID 视频轨道不可用")

                // The generation and the MID are captured once and used for the commit, the abort
                // and the recovery.
                val epoch = generation.get()
                val mid = activeMid
                // Example request id: "lanswitch_" followed by the 32 hex digits of a UUID.
                val requestId = "lanswitch_" + UUID.randomUUID().toString().replace("-", "")

                // The current source is only re-shown on the active track, with no host call; its
                // first frame must have been decoded.
                if (source.id == currentSource.id) {
                    if (!mediaState.value.decodedFirstFrame) {
                        throw IllegalArgumentException("局域网画面首帧尚未到达")
                    }

                    captureSource = source
                    mediaState.value = mediaState.value.copy(
                        source = source,
                        videoTrack = activeTrack,
                    )

                    return RemoteLanSourceSwitchPrepareResponse(
                        requestId,
                        mid.orEmpty(),
                        clientId,
                        source.id,
                        pool.activeMid(),
                    )
                }

                if (running) {
                    throw IllegalStateException("局域网来源切换仍在执行")
                }

                pool.release()
                // From here sendCommand refuses non-critical input until finally clears the flag.
                running = true

                var releaseAttempted = false
                var prepareSent = false
                var hostRejected = false
                var committed = false
                var prepared: RemoteLanSourceSwitchPrepareResponse? = null
                var reservation: FrameBinding? = null

                try {
                    // Failures here are ignored; the switch goes on regardless.
                    runCatching { releaseKeysUrgently() }
                    releaseAttempted = true
                    // Both flags are set before the HTTP prepare, so from here any failure counts
                    // as one the host may have seen unless it is a known rejection.
                    prepareSent = true

                    if (tracePresent) {
                        errorHandler.markStage(SwitchStep.PREPARE_REQUEST_SENT, SystemClock.elapsedRealtime())
                    }

                    // The host's prepare answer names the fresh MID, its frame binding and the
                    // switch duration.
                    val response = config.prepareSourceSwitch(grant, requestId, mid, clientId, source.id)
                    prepared = response

                    if (tracePresent) {
                        errorHandler.markStage(
                            SwitchStep.HOST_PREPARED,
                            SystemClock.elapsedRealtime(),
                            response.switchDurationMs,
                        )
                    }

                    // The host's MID is reserved for the current generation, tagged with this
                    // request's id.
                    val reserved = pool.reserve(generation.get(), response.mediaMid, requestId)
                    reservation = reserved

                    val nextTrack = freshTracksByMid[response.mediaMid]
                        ?: throw IllegalArgumentException("Host返回的局域网 MID 不属于当前 receiver map")

                    // Up to 5 s for the new track's first frame before the commit.
                    awaitFirstFrame(nextTrack)

                    if (tracePresent) {
                        errorHandler.markStage(SwitchStep.FIRST_DECODED_FRAME, SystemClock.elapsedRealtime())
                    }

                    commitLanSwitch(
                        grant,
                        epoch,
                        mid,
                        requestId,
                        source.id,
                        "commit",
                        response.frameBinding,
                        response.mediaMid,
                    )

                    if (tracePresent) {
                        errorHandler.markStage(SwitchStep.FINALIZE_CONFIRMED, SystemClock.elapsedRealtime())
                    }

                    // Set before the local updates, so a throw after it still triggers recovery.
                    committed = true
                    pool.commit(reserved)
                    captureSource = source
                    videoTrack = nextTrack
                    attachTrack(nextTrack, epoch, source.id)
                    frameProbe.lastSample = null
                    frameProbe.lastSampleAt = null
                    frameProbe.sampleScore = 0.0
                    mediaState.value = mediaState.value.copy(
                        source = source,
                        status = if (mediaState.value.controlReady) "VIDEO + CONTROL" else "VIDEO CONNECTED",
                        videoTrack = nextTrack,
                        decodedFirstFrame = true,
                    )

                    response
                } catch (error: Throwable) {
                    // Before the host answered, only a known rejection code leaves the host untouched.
                    if (prepared == null) {
                        // Before the host answered, only a HostRequestException whose code is in
                        // sessionErrorReasons counts as a rejection that left the host untouched.
                        hostRejected = error is HostRequestException &&
                            error.code in SwitchErrorCodes.sessionErrorReasons
                    }

                    var rollbackSafe = !releaseAttempted || !prepareSent || hostRejected
                    val preparedResponse = prepared

                    if (preparedResponse != null && !committed) {
                        // The abort runs under NonCancellable so a cancelled switch still rolls
                        // back; its result decides whether the rollback is settled.
                        rollbackSafe = withContext(NonCancellable) {
                            abortLanSourceSwitch(grant, epoch, mid, requestId, source, preparedResponse)
                        }

                        val retiring = reservation
                        // The reserved MID is released and retired only after a settled abort, and
                        // a failure while retiring makes the outcome uncertain again.
                        if (rollbackSafe && retiring != null) {
                            val retired = runCatching {
                                pool.release(retiring)
                                pool.states[retiring.mediaMid] = FrameBindingState.RETIRED
                                pool.pending = null
                            }
                            if (retired.exceptionOrNull() != null) {
                                rollbackSafe = false
                            }
                        }
                    }

                    // The host state is uncertain (or the switch was already committed): recover the LAN media.
                    if (!rollbackSafe || committed) {
                        // Recovery also runs under NonCancellable and uses the captured
                        // generation, session and MID.
                        withContext(NonCancellable) {
                            recoverLanMedia(epoch, grant, mid)
                        }
                    }

                    throw error
                } finally {
                    running = false
                }
            }
        } catch (t: Throwable) {
            // Only a traced switch reports its failed stage; the error is always rethrown.
            if (tracePresent) {
                failStage(t)
            }
            throw t
        }
    }

    /**
     * The encoded frame is limited to 64 KiB; a channel still CONNECTING is polled every 100 ms
     * for up to 10 s, must then be OPEN, and a false send throws.
     */
    suspend fun sendFrame(channel: DataChannel, data: JsonObject) {
        val payload = data.toString().toByteArray(Charsets.UTF_8)
        require(payload.size <= 64 * 1024) { "\u516c\u7f51\u56fe\u7247\u5e27\u8d85\u8fc7 64 KiB" }
        withTimeout(10_000) {
            while (channel.state() == DataChannel.State.CONNECTING) {
                delay(100)
            }
        }
        require(channel.state() == DataChannel.State.OPEN) {
            "\u516c\u7f51\u56fe\u7247\u901a\u9053\u5df2\u65ad\u5f00"
        }
        if (!channel.send(DataChannel.Buffer(ByteBuffer.wrap(payload), false))) {
            throw IllegalArgumentException("\u516c\u7f51\u56fe\u7247\u5e27\u53d1\u9001\u5931\u8d25")
        }
    }

    /**
     * Not suspending: it neither waits for the channel to open nor for its buffer, and throws
     * IllegalArgumentException when the channel is missing or closed or when send returns false.
     */
    fun sendControl(data: JsonObject) {
        val channel = controlChannel
        require(
            channel?.state() == DataChannel.State.OPEN
        ) { "\u516c\u7f51\u63a7\u5236\u901a\u9053\u5c1a\u672a\u8fde\u63a5" }
        val payload = data.toString().toByteArray(Charsets.UTF_8)
        require(
            channel!!.send(
                DataChannel.Buffer(
                    ByteBuffer.wrap(payload),
                    false
                )
            )
        ) { "\u516c\u7f51\u63a7\u5236\u6d88\u606f\u53d1\u9001\u5931\u8d25" }
    }

    /**
     * The current generation goes along as the token, and commandQueue keeps one kernel media
     * command at a time.
     */
    suspend fun startStream(p: RemoteMediaProfile) {
        val l = synchronized(stateLock) { desktopSession } ?: error("Required value was null.")
        val c = l.activeHandle() ?: error("Required value was null.")
        val token = generation.get().toLong()
        commandQueue.withLock {
            l.startMedia(c, p, token)
        }
    }

    /**
     * Same as startStream, for a MediaProfileV2.
     */
    suspend fun startRemoteStream(p: MediaProfileV2) {
        val l = synchronized(stateLock) { desktopSession } ?: error("Required value was null.")
        val c = l.activeHandle() ?: error("Required value was null.")
        val token = generation.get().toLong()
        commandQueue.withLock {
            l.startMedia(c, p, token)
        }
    }

    /**
     * The action text is sent as an acknowledged "shortcut" command.
     */
    suspend fun sendShortcut(actionText: String) {
        sendCommand(
            "shortcut",
            buildJsonObject {
                put(
                    "action",
                    actionText,
                )
            },
            true,
            false,
        ) {
            val commandId = allocateId()
            sendControl(
                buildJsonObject {
                    put(
                        "type",
                        "signaling.relay",
                    )
                    put("requestId", commandId)
                    put(
                        "payload",
                        buildJsonObject {
                            put("action", actionText)
                        },
                    )
                },
            )
        }
    }

    /**
     * Starts the LAN picture of [session] on [source] with [profile] ([connect]) and records [profile] as the applied
     * one. With [restart] the running picture ends first, so that its peer's late callbacks (the host closes it) miss
     * the new one: a tier or frame-rate pick restarts the picture this way, since the LAN offer carries the profile.
     */
    suspend fun applyConfig(session: ControllerLanSession, source: RemoteCaptureSource, profile: RemoteMediaProfile, restart: Boolean) {
        if (restart) endSession("CONNECTING", null)
        connect(session, source, profile)
        // The profile is recorded only after connect returns, so a failed connect leaves the
        // previously applied profile in the state.
        mediaState.update { it.copy(appliedMediaProfile = profile) }
    }

    /**
     * LAN connect: it posts a local offer to the host, applies the host's answer, binds the twelve
     * fresh-MID tracks, waits for ICE and the first frame, and then publishes the connected state.
     */
    suspend fun connect(
        session: ControllerLanSession,
        source: RemoteCaptureSource,
        profile: RemoteMediaProfile,
    ) {
        // The host must have granted "visual.view".
        require(session.grantedCapabilities.contains("visual.view")) { "\u4f1a\u8bdd\u6ca1\u6709\u753b\u9762\u6743\u9650" }
        setStatus("\u6b63\u5728\u8fde\u63a5", null)
        streamId = newClientId()
        active = true
        lanSession = session
        captureSource = source
        // The state is replaced, so nothing of an earlier session's media state carries over.
        mediaState.value = RemoteMediaState(source = source, transport = "lan", status = "CONNECTING")
        iceGatheringDone = CompletableDeferred()
        iceReady = CompletableDeferred()
        answerDeferred = CompletableDeferred()
        // The observer ignores callbacks from peers of earlier generations.
        val currentGeneration = generation.get()
        val factory = WebRtcFactoryProvider.getFactories(context).defaultFactory
        val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                if (generation.get() != currentGeneration) return
                // CONNECTED or COMPLETED lets the connect go on, while FAILED, DISCONNECTED or
                // CLOSED fails the wait on iceReady.
                if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) {
                    iceReady.complete(Unit)
                } else if (state == PeerConnection.IceConnectionState.FAILED || state == PeerConnection.IceConnectionState.DISCONNECTED || state == PeerConnection.IceConnectionState.CLOSED) {
                    iceReady.completeExceptionally(IllegalArgumentException("WebRTC ICE $state"))
                }
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                if (generation.get() != currentGeneration) return
                if (state == PeerConnection.IceGatheringState.COMPLETE) {
                    iceGatheringDone.complete(Unit)
                }
            }
            override fun onIceCandidate(candidate: IceCandidate?) = Unit
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
            override fun onAddStream(stream: MediaStream?) = Unit
            override fun onRemoveStream(stream: MediaStream?) = Unit
            override fun onDataChannel(channel: DataChannel?) = Unit
            override fun onRenegotiationNeeded() = Unit
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) = Unit
        }
        // No ICE servers are configured, so only local candidates are gathered, which is enough on
        // the LAN.
        val peer = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }, observer) ?: throw IllegalArgumentException("\u65e0\u6cd5\u521b\u5efaWebRTC\u8fde\u63a5")
        peerConnection = peer
        // Ordered delivery keeps commands in the order they were sent.
        val channel: DataChannel = peer.createDataChannel("arc-control", DataChannel.Init().apply { ordered = true })
        controlChannel = channel
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onStateChange() {
                // Callbacks from a channel that is no longer the current one are ignored.
                if (controlChannel !== channel) return
                if (channel.state() == DataChannel.State.OPEN) {
                    mediaState.update { state ->
                        state.copy(
                            controlReady = true,
                            status = if (state.videoTrack == null) {
                                "CONTROL READY"
                            } else {
                                "VIDEO + CONTROL"
                            },
                        )
                    }
                }
            }
            // The host's replies (control-result for acknowledged commands) reach their waiting requests.
            override fun onMessage(buffer: DataChannel.Buffer) = RemoteControlObserver(this@RemoteSession, channel).onMessage(buffer)
        })
        // Twelve receive-only video transceivers, matching the twelve MIDs that bindFreshTracks
        // requires from the host's answer.
        repeat(12) {
            peer.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
            )
        }
        try {
            val offer = peer.createOffer()
            peer.setLocalDescription(offer)
            // Gathering can finish before this check, so a state already COMPLETE completes the
            // wait here.
            if (peer.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
                iceGatheringDone.complete(Unit)
            }
            // The offer is sent with whatever candidates were gathered, even if gathering times out.
            runCatching { withTimeout(8_000) { iceGatheringDone.await() } }
            val localDescription = peer.localDescription
                ?: throw IllegalArgumentException("Controller\u6ca1\u6709\u751f\u6210WebRTC Offer")
            markStageReached(ConnectionStage.CONTROLLER_OFFER_ICE_READY)
            // The offer, the stream id, this object's controller id, the source and the profile go
            // to the host over HTTP.
            val response = config.postOffer(
                session = session,
                streamId = checkNotNull(streamId),
                controllerId = clientId,
                sourceId = source.id,
                offerSdp = localDescription.description,
                profile = profile,
            )
            markStageReached(ConnectionStage.HOST_ANSWER_ARRIVED)
            peer.setRemoteDescription(SessionDescription(SessionDescription.Type.ANSWER, response.answer.sdp))
            val track = bindFreshTracks(peer, response.frameBinding, response.mediaMids, response.activeMediaMid, currentGeneration, true)
            // ICE must connect within 8 s; a failed ICE state throws out of await.
            withTimeout(8_000) { iceReady.await() }
            awaitFirstFrame(track)
            // The generation, peer, LAN session and source must still be the ones this connect set
            // up, or the connect is treated as stale.
            require(currentGeneration == generation.get() && peerConnection === peer && lanSession === session && captureSource?.id == source.id) {
                "\u5c40\u57df\u7f51\u9996\u5e27\u5df2\u5931\u6548"
            }
            videoTrack = track
            attachTrack(track, currentGeneration, source.id)
            mediaState.value = mediaState.value.copy(
                source = source,
                status = if (mediaState.value.controlReady) "VIDEO + CONTROL" else "VIDEO CONNECTED",
                // ICE is connected and the picture arrived: the LAN media is connected (a switch checks it, as over the relay).
                connected = true,
                videoTrack = track,
                decodedFirstFrame = true,
            )
            markStageReached(ConnectionStage.FIRST_DECODED_FRAME)
        } catch (e: Throwable) {
            // Only fields still pointing at this channel and peer are cleared, so a newer
            // connect's state is kept.
            runCatching { channel.close() }
            runCatching { peer.close() }
            if (controlChannel === channel) controlChannel = null
            if (peerConnection === peer) peerConnection = null
            reportSourceFailure(this, if (e is CancellationException) RemoteSourceErrorCode.CANCELLED else null)
            setStatus("\u8fde\u63a5\u5931\u8d25", e.message ?: "WebRTC\u534f\u5546\u5931\u8d25")
            throw e
        }
    }

    /*
     * Public-session state lives behind stateLock, and lockGuard serialises source switches and
     * clipboard writes.
     */
    suspend fun click(normalizedX: Double, normalizedY: Double, button: String) {
        if (button != "left" && button != "right" && button != "middle") {
            throw IllegalArgumentException("远程鼠标按钮无效")
        }
        val payload = buildJsonObject { for ((key, value) in pointerPosition(normalizedX, normalizedY)) put(key, value); put("button", button); put("clickCount", 1) }
        sendCommand("pointer", payload, true, false) { RemotePointerClick(this, normalizedX, normalizedY, button)() }
    }

    /**
     * With a kernel controller bound, the switch goes to it under lockGuard; otherwise the public
     * switch runs under lockGuard, and reuseEvlaBexId must be false or the check throws
     * IllegalStateException.
     */
    suspend fun switchCaptureSource(source: RemoteCaptureSource, switchTarget: SwitchRequest?, requestedAt: Long, reuseEvlaBexId: Boolean): PublicSourceSwitchResult {
        (synchronized(stateLock) { startController })?.let { return lockGuard.withLock { sendReorderMessage(it, source, reuseEvlaBexId) } }
        check(!reuseEvlaBexId)
        // Only a traced switch to a different source starts and fails the trace.
        val publicSwitch = switchTarget != null && source.id != captureSource?.id
        if (publicSwitch) errorHandler.startSwitch(requireNotNull(switchTarget), ChunkRequest.PUBLIC_STABLE, requestedAt)
        try {
            return lockGuard.withLock { switchPublicSource(source, publicSwitch) }
        } catch (e: Throwable) {
            // Reports the failure against the connect trace as well (cancellation as CANCELLED)
            // before rethrowing.
            reportSourceFailure(this, if (e is CancellationException) RemoteSourceErrorCode.CANCELLED else null)
            if (publicSwitch) failStage(e)
            throw e
        }
    }

    /**
     * Needs a public session, the "clipboard.write" capability and no switch in progress.
     */
    suspend fun writeClipboardImage(imageBytes: ByteArray, onProgress: (Long, Long) -> Unit) {
        require(mediaState.value.transport == "public") { "当前不是公网会话" }
        require(allowedCapabilities.contains("clipboard.write")) { "公网会话没有剪贴板写入权限" }
        require(!running) { "来源切换完成前已暂停剪贴板写入" }
        val source = currentCaptureSource()
        // With a kernel controller and an active peer, the image goes through its clipboard lane
        // under lockGuard instead of the DataChannel.
        val snapshot = stateLock.runLocked { startController?.let { controller -> controller.activePeer()?.let { peer -> Triple(controller, peer, controller.sessionEpoch) } } }
        if (snapshot != null) {
            val (sess, peer, epoch) = snapshot
            val currentGeneration = generation.get()
            val requestId = allocateId()
            val transferId = "clipboard_" + UUID.randomUUID().toString().replace("-", "")
            val binding = PublicClipboardImageBinding(requestId, transferId, source.id)
            val transfer = ClipboardImageProtocol.buildTransferFrames(requestId, transferId, source.id, imageBytes)
            lockGuard.withLock { writeViaPublic(imageBytes, currentGeneration, sess, peer, epoch, source, transfer, binding, onProgress) }
            return
        }
        val channel = clipboardChannel ?: throw IllegalArgumentException("公网图片通道尚未连接")
        // A channel not yet open is polled every 100 ms for up to 10 s.
        if (channel.state() != DataChannel.State.OPEN) withTimeout(10_000L) { while (clipboardChannel?.state() != DataChannel.State.OPEN) { delay(100) } }
        require(channel.state() == DataChannel.State.OPEN) { "公网图片通道尚未连接" }
        val requestId = allocateId()
        val transferId = "clipboard_" + UUID.randomUUID().toString().replace("-", "")
        val binding = PublicClipboardImageBinding(requestId, transferId, source.id)
        val transfer = ClipboardImageProtocol.buildTransferFrames(requestId, transferId, source.id, imageBytes)
        val result = CompletableDeferred<JsonObject>()
        // The result waiter is registered before any frame leaves.
        if (listenerMap.putIfAbsent(requestId, result) != null) throw IllegalStateException("公网图片请求冲突")
        var ackAccepted = false
        try {
            require(imageBytes.isNotEmpty()) { "Clipboard image must not be empty." }
            // One second per started 192 KiB of Base64-sized payload plus five seconds, kept between 20 and 60 seconds.
            val timeoutMillis = (((imageBytes.size * 4L + 2L) / 3L + 196607L) / 196608L * 1000L + 5000L).coerceIn(20_000L, 60_000L)
            val reply = withTimeout(timeoutMillis) { sendClipboardTransfer(channel, transfer); result.await() }
            ackAccepted = true
            ClipboardImageProtocol.parseResult(reply, binding).errorCode?.let { throw IllegalStateException(it) }
        } catch (e: Throwable) {
            listenerMap.remove(requestId, result)
            // After the host's answer, or on a closed channel, the error is rethrown without a
            // cancel notice.
            if (ackAccepted || channel.state() != DataChannel.State.OPEN) throw e
            // A failed cancel notice must not hide the original error.
            runCatching { sendFrame(channel, ClipboardImageProtocol.buildCancel(binding)) }
            throw e
        }
        listenerMap.remove(requestId, result)
    }

    /**
     * The pending timeout and watchdog task are cleared under stateLock before the session closes.
     */
    fun endSession(status: String, reason: String?) {
        val closeAction = { closeSession(status, reason) }
        synchronized(stateLock) {
            stateLock.pendingTimeout = null
            val watchdog = stateLock.watchdog
            synchronized(watchdog) { watchdog.pendingTask = null }
            closeAction()
        }
    }

    suspend fun sendText(text: String) {
        // Text must be 1 to 4000 characters; it is acknowledged, with a local fallback.
        if (text.isEmpty() || text.length > 4000) {
            throw IllegalArgumentException("远程输入文字长度无效")
        }
        val payload = buildJsonObject { put("text", text) }
        sendCommand("text", payload, true, false) { localText(text) }
    }

    /**
     * The kernel controller's active peer is closed on its transport's dispatcher; without either
     * nothing happens.
     */
    suspend fun closePublicPeer() {
        val controller = synchronized(stateLock) { startController }
        if (controller != null) {
            val peer = controller.activePeer()
            if (peer != null) {
                val transport = controller.transport()
                withContext(transport.dispatcher) { transport.closePeer(peer) }
            }
        }
    }

    suspend fun scroll(normalizedX: Double, normalizedY: Double, delta: Int) {
        // The delta is clamped to ±1200; a scroll is sent unacknowledged, so it can be dropped
        // like a pointer move.
        val clampedDelta = delta.coerceIn(-1200, 1200)
        val payload = buildJsonObject { for ((key, value) in pointerPosition(normalizedX, normalizedY)) put(key, value); put("delta", clampedDelta) }
        sendCommand("wheel", payload, false, false) { RemoteWheelInput(this, normalizedX, normalizedY, clampedDelta)() }
    }

    suspend fun disconnect(status: String, reason: String?) {
        // These are read before endSession, which clears the LAN session.
        val hostSession = lanSession
        val mid = activeMid
        val registration = pushRegistration
        val tokenId = pushToken?.id
        // The kernel controller and session id are captured and the session ended under one lock.
        val (controller, currentSessionId) = synchronized(stateLock) {
            val pair = Pair(startController, sessionId)
            endSession(status, reason)
            pair
        }
        // The relay route's session is closed too: the host hears the close and the relay deletes the session.
        val relaySession = synchronized(stateLock) { evlaBex?.let { evlaBexController to it.sessionId }.also { evlaBex = null } }
        if (controller != null && currentSessionId != null) {
            // The host closes the kernel session even when the caller was cancelled.
            withContext(NonCancellable) { controller.closeSession(currentSessionId) }
        }
        relaySession?.let { (relay, id) -> withContext(NonCancellable) { runCatching { relay?.closeSession(id) } } }
        if (hostSession != null) {
            // Releasing the LAN session and unregistering push ignore any errors.
            runCatching { config.releaseSession(hostSession, mid) }
        }
        if (registration != null && tokenId != null) {
            runCatching { registration.unregister(tokenId) }
        }
    }

    /**
     * All four coordinates are clamped to 0..1, and the drag is acknowledged.
     */
    suspend fun drag(startX: Double, startY: Double, endX: Double, endY: Double) {
        val payload = buildJsonObject {
            put("startNormalizedX", startX.coerceIn(0.0, 1.0))
            put("startNormalizedY", startY.coerceIn(0.0, 1.0))
            put("endNormalizedX", endX.coerceIn(0.0, 1.0))
            put("endNormalizedY", endY.coerceIn(0.0, 1.0))
        }
        sendCommand("drag", payload, true, false) { sendDragGesture(startX, startY, endX, endY) }
    }

    /**
     * Kernel connect: it opens a PeerSession, runs the channel handshake, takes the transport
     * offer, starts a watcher, connects the transport within 20 s and commits the attempt; every
     * step checks that this attempt is still current.
     */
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
        setStatus("正在连接", null)
        ensureActive()
        val source = createCaptureSource()
        // begin makes this attempt the current one, so any earlier attempt still running fails its
        // checks.
        val attempt = attemptGuard.begin(AttemptSetup(this, requestId, target, source, withCapture))
        // failedStage tracks which stage a failure belongs to; it moves to TRANSPORT before the
        // transport step.
        val failedStage = AtomicReference(ConnectStage.CHANNEL)
        val terminalReason = AtomicReference<String?>(null)
        var connectedSession: PeerSession? = null
        try {
            recordStage(attempt, requestId, ConnectStage.CHANNEL, ClientConnectionState.STARTED)
            ensureActive()
            val connection = openSession()
            val channel = connection.channel
            connectedSession = connection
            ensureActive()
            // Each step only takes effect while this attempt is still the current one.
            checkNotNull(synchronized(attemptGuard) {
                if (attemptGuard.currentAttempt != attempt) {
                    null
                } else {
                    kernelSession = connection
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

            val offer = checkNotNull(synchronized(attemptGuard) {
                if (attemptGuard.currentAttempt != attempt) {
                    null
                } else {
                    check(kernelSession === connection)
                    val offer = checkNotNull(connection.transportOffer())
                    // The offer's capabilities replace allowedCapabilities only while this attempt
                    // is current.
                    allowedCapabilities = offer.capabilities
                    offer
                }
            })
            checkNotNull(synchronized(attemptGuard) {
                if (attemptGuard.currentAttempt != attempt) {
                    null
                } else {
                    // The watcher runs in the session scope as connectJob, so closeSession cancels
                    // it.
                    connectJob = coroutineScope.launch(
                        block = TransportWatcher(connection, this, attempt, offer, withCapture, source, failedStage, requestId)
                    )
                    Unit
                }
            })

            failedStage.set(ConnectStage.TRANSPORT)
            recordStage(attempt, requestId, ConnectStage.TRANSPORT, ClientConnectionState.STARTED)
            // A stage timeout throws StageTimeoutException with the stage and state read from
            // failedStage.
            val link = withStageTimeout(
                20000L,
                { failedStage.get() },
                TransportConnect(connection, offer, withCapture, terminalReason)
            )
            ensureActive()

            // A null result from commit means the attempt lost its place, and the connect fails.
            checkNotNull(
                attemptGuard.commit(
                    attempt,
                    ConnectionCommit(this, connection, offer, link, attempt, withCapture, source, failedStage, requestId)
                )
            )
            return if (withCapture) listOf(source) else emptyList()
        } catch (t: Throwable) {
            // A stage timeout supplies its own stage and state; otherwise cancellation counts as
            // CANCELLED and anything else as FAILED.
            val stageFailure = t as? StageTimeoutException
            val stage = stageFailure?.stage ?: failedStage.get()
            val state = stageFailure?.state
                ?: if (t is CancellationException) ClientConnectionState.CANCELLED else ClientConnectionState.FAILED
            recordStage(attempt, requestId, stage, state)
            val failure = ConnectFailures.toFailureInfo(t, stage, terminalReason.get())
            // The failure line is written only when debug logging for the tag is enabled, and a
            // failing check counts as disabled.
            if (runCatching { Log.isLoggable("CodowKernelTiming", Log.DEBUG) }.getOrDefault(false)) {
                Log.i(
                    "CodowKernelTiming",
                    "connect-failure code=${failure.code.name} stage=${stage.label} cancel=${failure.cancelReason}"
                )
            }
            // The opened session, if any, is failed with the classified reason and code.
            connectedSession?.fail(target.id, ReasonClassifier.classifyFailure(t), failure.cancelReason, failure.code)
            // Only the attempt that is still current sets the FAILED status, so a superseded
            // attempt does not overwrite the newer one's state.
            synchronized(attemptGuard) {
                if (attemptGuard.currentAttempt == attempt) {
                    setStatus("FAILED", "连接失败，请重试")
                }
            }
            throw t
        }
    }

    @Suppress("LongParameterList")
    internal suspend fun startEvlaBex(
        controller: EvlaBexController,
        clientId: String,
        permissions: List<String>,
        mediaProfile: RemoteMediaProfile,
        preferRemoteCaptureSource: Boolean,
        onProgress: suspend () -> Unit,
    ): List<RemoteCaptureSource> {
        // "visual.view" is required and duplicate permissions are refused.
        require("visual.view" in permissions && permissions.distinct().size == permissions.size) {
            "公网会话没有画面权限"
        }
        // Quality must be auto, smooth or clear, and maxFps 15, 30 or 60.
        require(
            mediaProfile.quality in listOf("auto", "smooth", "clear") &&
                mediaProfile.maxFps in listOf(15, 30, 60)
        ) { "公网画质参数无效" }
        setStatus("正在建立公网连接", null)
        connected = true
        evlaBexController = controller
        allowedCapabilities = permissions.toSet()
        // A capture source must already be set, or currentCaptureSource throws.
        val captureSource = currentCaptureSource()
        this.captureSource = captureSource
        videoTrack = null
        mediaState.value = RemoteMediaState(
            source = captureSource,
            transport = "public",
            status = "PUBLIC SIGNALING",
            error = null
        )
        // New deferreds for this connect are made before the peer, so observers of the new
        // channels complete these and not earlier ones.
        iceGatheringComplete = CompletableDeferred()
        firstCandidateGathered = CompletableDeferred()
        controlChannelOpen = CompletableDeferred()
        clipboardChannelOpen = CompletableDeferred()
        transferChannelOpen = CompletableDeferred()
        val generation = this.generation.get()
        var session: PreparedSession? = null
        try {
            onProgress()
            val created = controller.prepareSession(clientId) { stage, _ -> markStageReached(stage) }
            session = created
            evlaBex = created
            val factories = WebRtcFactoryProvider.getFactories(context)
            // preferRemoteCaptureSource chooses the public physical factory over the default one.
            val factory = if (preferRemoteCaptureSource) factories.publicPhysicalFactory else factories.defaultFactory
            val configuration = PeerConnection.RTCConfiguration(created.iceServers.map(PublicIceServer::toIceServer)).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                // ALL allows direct and relayed candidates alike, using the relay's ICE servers.
                iceTransportsType = PeerConnection.IceTransportsType.ALL
            }
            val connection = requireNotNull(
                factory.createPeerConnection(configuration, PeerObserver(generation, this))
            ) { "无法创建公网 WebRTC 连接" }
            peerConnection = connection
            val control = connection.createDataChannel("arc-control", DataChannel.Init().apply {
                ordered = true
            })
            controlChannel = control
            control.registerObserver(RemoteControlObserver(this, control))
            val clipboard = connection.createDataChannel("arc-clipboard", DataChannel.Init().apply {
                ordered = true
            })
            clipboardChannel = clipboard
            clipboard.registerObserver(DataChannelObserver(this, clipboard))
            val transfer = connection.createDataChannel("arc-transfer", DataChannel.Init().apply {
                ordered = true
            })
            transferChannel = transfer
            transfer.registerObserver(PublicChannelObserver(this, transfer))
            // Twelve receive-only video transceivers, as bindFreshTracks requires.
            repeat(12) {
                connection.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                    )
                )
            }
            val offer = connection.createOffer()
            connection.setLocalDescription(offer)
            if (connection.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
                iceGatheringComplete.complete(Unit)
            }
            // A gathering that completes within 8 s gets a further 350 ms; otherwise the code
            // waits up to 15 s for the first candidate, and in both cases the offer is sent with
            // what was gathered.
            val gathered = runCatching { withTimeout(8000L) { iceGatheringComplete.await() } }
            if (gathered.isFailure) {
                runCatching { withTimeout(15000L) { firstCandidateGathered.await() } }
            } else {
                delay(350L)
            }
            val localDescription = requireNotNull(connection.localDescription) { "Controller 没有生成公网 WebRTC Offer" }
            markStageReached(ConnectionStage.CONTROLLER_OFFER_ICE_READY)
            onProgress()
            val answer = controller.offerSession(
                created.sessionId,
                captureSource.id,
                localDescription.description,
                permissions,
                mediaProfile,
                "all",
                "fresh-mid-v1"
            )
            markStageReached(ConnectionStage.HOST_ANSWER_ARRIVED)
            // The lease combines the answer's session and grant with the attempt id from the
            // prepared session.
            val lease = EvlaBexGrantLease(
                answer.sessionId,
                created.connectionAttemptId,
                answer.grantId,
                answer.grantExpiresAt
            )
            registerGrantLease(lease)
            activeGrant = lease
            mediaState.value = mediaState.value.copy(
                status = "PUBLIC MEDIA CONNECTING",
                grantExpiresAt = lease.grantExpiresAt
            )
            val description = SessionDescription(SessionDescription.Type.ANSWER, answer.answerSdp)
            connection.setRemoteDescription(description)
            // The status stays as it is, since the public route shows SELECT SOURCE before any
            // picture.
            bindFreshTracks(connection, answer.frameBinding, answer.mediaMids, answer.activeMediaMid, generation, waitingForFirstFreshTrack = false)
            if (answer.halfTrickle) {
                // With half trickle the candidate exchange runs as connectJob, so closeSession
                // cancels it.
                connectJob = coroutineScope.launch { exchangeTrickleCandidates(controller, answer, generation, connection) }
            }
            connectionMonitorJob?.cancel()
            // Only one monitor runs; the previous one is cancelled.
            connectionMonitorJob = coroutineScope.launch { monitorPublicConnection(generation) }
            // A timeout here throws TimeoutCancellationException, which is a
            // CancellationException, so the catch reports it as RemoteSourceErrorCode.CANCELLED rather
            // than null.
            withTimeout(15000L) { controlChannelOpen.await() }
            // The catalog request needs the open control channel and answers within 8 s.
            val catalog = requestSourceCatalog()
            markStageReached(ConnectionStage.SOURCE_CATALOG_READY)
            onProgress()
            mediaState.value = mediaState.value.copy(
                status = "SELECT SOURCE",
                error = null,
                awaitingSourceSelection = true,
                publicSources = catalog.sources
            )
            return catalog.sources
        } catch (cause: Throwable) {
            // Reports the failure on the trace, closes the relay session if one was created
            // (errors ignored) and ends the connection as PUBLIC FAILED before rethrowing.
            reportSourceFailure(this, if (cause is CancellationException) RemoteSourceErrorCode.CANCELLED else null)
            val created = session
            if (created != null) {
                runCatching { controller.closeSession(created.sessionId) }
            }
            endSession("PUBLIC FAILED", cause.message ?: "公网 WebRTC 协商失败")
            throw cause
        }
    }


    /**
     * Handles one kernel stage change (the Kotlin form of ReportStateAction): it is recorded, moves the shown connect
     * step forward, and, when a generation is set, marks the connect milestone it stands for, stamped with
     * [connectedAt].
     */
    internal fun reportConnectStage(
        activeSessionId: Long,
        connectedAt: Long,
        newState: ConnectionFailureState,
        stage: ConnectStage,
        generation: Long?,
    ) {
        // Every stage change is published as a session record, whatever its state.
        publishRecord(SessionRecord(activeSessionId, generation, stage, newState, connectedAt))
        // Progress changes only for STARTED, READY and OBSERVED.
        if (newState == ConnectionFailureState.STARTED || newState == ConnectionFailureState.READY ||
            newState == ConnectionFailureState.OBSERVED
        ) {
            // Transport gives step 2 when STARTED and 3 afterwards; permit 0 and then 1.
            val pastStart = newState != ConnectionFailureState.STARTED
            // Example: transport STARTED gives step 2 and transport READY gives 3; once the step
            // is 3, a permit READY (step 1) leaves it at 3.
            val nextStep = when (stage.value) {
                "control-open", "decode", "render-callback" -> 3
                "permit" -> if (pastStart) 1 else 0
                "channel" -> 0
                "transport" -> if (pastStart) 3 else 2
                else -> null
            }
            // Strictly greater only, so a late stage never lowers the step.
            if (nextStep != null) {
                mediaState.update { if (nextStep > it.connectingStep) it.copy(connectingStep = nextStep) else it }
            }
        }
        // Without a generation only the record and the step are updated.
        if (generation == null) return
        val milestone = when {
            newState == ConnectionFailureState.READY && stage == ConnectStage.TRANSPORT -> ConnectionStage.ICE_DTLS_CONNECTED
            newState == ConnectionFailureState.READY && stage == ConnectStage.CONTROL_OPEN -> ConnectionStage.CONTROL_CHANNEL_OPEN
            newState == ConnectionFailureState.OBSERVED && stage == ConnectStage.DECODE -> ConnectionStage.FIRST_DECODED_FRAME
            else -> null
        } ?: return
        runCatching {
            synchronized(connectTimeline) {
                val record = connectTimeline.progress ?: return@synchronized
                // Each milestone is recorded at most once per unfinished run.
                if (!record.finished && !record.hasReached(milestone)) {
                    connectTimeline.update(record.advance(milestone, StageStatus.REACHED, connectedAt, null))
                }
            }
        }
    }

    /** Posts a stage change of the kernel session [activeSessionId], stamped now. */
    internal fun postElapsedEvent(activeSessionId: Long, generation: Long?, stage: ConnectStage, state: ConnectionFailureState) {
        postElapsedEvent(this, activeSessionId, generation, stage, state)
    }

    /** Posts a stage change of the kernel session [activeSessionId] that the kernel stamped with [atMs]. */
    internal fun postTimedEvent(activeSessionId: Long, atMs: Long, state: ConnectionFailureState, stage: ConnectStage, generation: Long?) {
        postSessionTimeoutMessage(activeSessionId, atMs, state, stage, this, generation)
    }

    /** Runs kernel state updates on the main thread while their session is still the published one. */
    internal val uiQueue = SessionUiQueue(stateLock)

    /** Records one connect stage of a kernel connect attempt as a session record. */
    internal fun recordStage(
        attempt: AttemptGuard.Attempt,
        requestId: Long?,
        stage: ConnectStage,
        state: ClientConnectionState,
    ) {
        // The record carries the attempt number, the request id, the stage and its state.
        publishRecord(SessionRecord(attempt.number, requestId, stage, state))
    }

    /**
     * Read under the guard's monitor, the same lock that connect uses to check its attempt.
     */
    internal fun isCurrentAttempt(attempt: AttemptGuard.Attempt): Boolean =
        synchronized(attemptGuard) { attemptGuard.currentAttempt === attempt }

    /** The kernel attempt is connected: its source (when capture was asked for) becomes the current one. */
    internal fun commitKernelTransport(source: RemoteCaptureSource, withCapture: Boolean) {
        // Without capture only transport, status and connection change; the source stays.
        if (withCapture) captureSource = source
        mediaState.update {
            it.copy(
                source = if (withCapture) source else it.source,
                transport = "kernel",
                status = "CONNECTED",
                connected = true,
                error = null,
            )
        }
    }

    /** A kernel connect captures the host's primary screen. */
    private fun createCaptureSource(): RemoteCaptureSource =
        RemoteCaptureSource(
            id = "screen:primary",
            name = "",
            sourceKind = "screen",
            appName = "",
            appGroupId = "",
            groupSize = 1,
            windowRole = "",
            thumbnailDataUrl = "",
            recommended = true,
            closeable = false,
        )

    /**
     * Half trickle: the host's candidates travel in signals after the answer. Signals are received until the peer
     * connects or the connection generation moves on; a failure here leaves the wait for the control channel to
     * decide the connect.
     */
    private suspend fun exchangeTrickleCandidates(
        controller: EvlaBexController,
        answer: SessionAnswer,
        generation: Int,
        connection: PeerConnection,
    ) {
        // The receive stops once the generation moves on or the peer connects; any failure is
        // ignored, so the control channel's wait decides the connect.
        runCatching {
            controller.receiveHalfTrickle(answer.sessionId) { _, _ ->
                generation != this.generation.get() ||
                    connection.connectionState() == PeerConnection.PeerConnectionState.CONNECTED
            }
        }
    }

    /**
     * Ends the public session once its peer connection has failed for good. The check runs once a second (the
     * interval is a guess) until the connection generation moves on.
     */
    private suspend fun monitorPublicConnection(generation: Int) {
        // Ends the loop when the generation moves on or the peer is gone; a FAILED peer ends the
        // session, keeping an earlier error as the reason.
        while (this.generation.get() == generation) {
            delay(1000L)
            val peer = peerConnection ?: return
            if (this.generation.get() != generation) return
            if (peer.connectionState() == PeerConnection.PeerConnectionState.FAILED) {
                endSession("PUBLIC FAILED", mediaState.value.error ?: "WebRTC连接失败")
                return
            }
        }
    }

    /**
     * Switches the kernel session's view to [source] with the "select-source" view command; with [reuseEvlaBexId]
     * the current selection is refreshed instead ("select-display", a guess). The host's reply carries no switch
     * timing, so the result reports none.
     */
    private suspend fun sendReorderMessage(
        controller: SessionController,
        source: RemoteCaptureSource,
        reuseEvlaBexId: Boolean,
    ): PublicSourceSwitchResult {
        // Needs the controller's active handle and a valid source id; the source is then shown and
        // the selection wait ends.
        val permit = controller.getActiveHandle() ?: throw IllegalStateException("连接已中断，请重试")
        require(RemoteIdentityContract.isSourceIdValid(source.id)) { "公网来源无效" }
        controller.requireMediaSource().requestFocus(permit, if (reuseEvlaBexId) "select-display" else "select-source", source.id)
        captureSource = source
        mediaState.update { it.copy(source = source, awaitingSourceSelection = false) }
        return PublicSourceSwitchResult(source.id, Instant.now().toString(), null, null, null, null)
    }

    /** Writes the clipboard image through the kernel session's "clipboard" lane (ClipboardImageUploader). */
    private suspend fun writeViaPublic(
        imageBytes: ByteArray,
        generation: Int,
        controller: SessionController,
        peer: Permit,
        epoch: Long,
        source: RemoteCaptureSource,
        transfer: PublicClipboardImageTransfer,
        binding: PublicClipboardImageBinding,
        onProgress: (Long, Long) -> Unit,
    ) {
        // The uploader reports progress as Ints, which are widened to Long for onProgress.
        ClipboardImageUploader(imageBytes, this, generation, controller, peer, epoch, source, transfer, binding) { sent, total ->
            onProgress(sent.toLong(), total.toLong())
        }.upload()
    }

    /** The kernel's capture sources for [permit], from its "capture" lane (lane and message names are guesses). */
    private suspend fun SessionController.listCaptureSources(permit: Permit): List<RemoteCaptureSource> {
        // The request goes to the "capture" lane; a reply without sources gives an empty list.
        val response = requireMediaSource().dispatchRequest(permit, "capture", buildJsonObject { put("type", "capture-sources") }, null)
        val sources = response["sources"] ?: return emptyList()
        return messageCodec.decodeFromJsonElement(ListSerializer(RemoteCaptureSource.serializer()), sources)
    }

    /** Selects the display or window the kernel captures for [permit]; true once the host accepted it. */
    private suspend fun SessionController.selectCapture(
        permit: Permit,
        displayId: String?,
        fps: Long,
        windowKey: String?,
        resetAdaptation: Boolean,
    ): Boolean {
        val response = requireMediaSource().dispatchRequest(permit, "capture", buildJsonObject {
            put("type", "capture-select")
            put("displayId", displayId)
            put("fps", fps)
            put("windowKey", windowKey)
            put("resetAdaptation", resetAdaptation)
        }, null)
        // True only when the host's reply has ok set to true; a missing or non-boolean ok gives
        // false.
        return response["ok"]?.jsonPrimitive?.booleanOrNull == true
    }

    /** Authorizes the LAN media capture of one source on the host (the path is a guess). */
    private suspend fun ControllerLanSession.connect(
        profile: RemoteProfile,
        serviceUrl: String,
        deviceId: String,
        clientId: String,
        sourceKind: String,
        displayId: String?,
        windowKey: String?,
        contentHint: String,
    ): ControllerCaptureSession {
        // The LAN session must hold a token, and the host must return a captureSessionId, or the
        // connect throws.
        val response = config.postJson(serviceUrl, "/v1/remote/capture/connect", token ?: throw IllegalStateException("局域网会话令牌不可用"), buildJsonObject {
            put("deviceId", deviceId)
            put("controllerId", clientId)
            put("sourceKind", sourceKind)
            put("displayId", displayId)
            put("windowKey", windowKey)
            put("contentHint", contentHint)
        })
        val captureSessionId = response["captureSessionId"]?.jsonPrimitive?.contentOrNull
            ?: throw IllegalArgumentException("Host 没有返回采集会话")
        return ControllerCaptureSession(captureSessionId, hostDeviceId)
    }

    companion object {
        /**
         * These acknowledged kinds mark FIRST_INPUT_ACK; pointer moves, wheel, buttons, keys and
         * heartbeats do not.
         */
        val inputActionTypes: Set<String> = setOf(
            "text", "shortcut", "pointer", "drag", "input-method-switch", "input-mode-toggle",
        )
        val publicTransferOperations: Set<String> = setOf(
            "list", "upload.create", "upload.chunk", "download.chunk",
        )
        /**
         * The only error codes a public transfer response may carry; any other code is refused as
         * a bad response.
         */
        val publicTransferErrorCodes: Set<String> = setOf(
            "session-expired", "capability-required", "channel-mismatch", "workspace-unavailable",
            "invalid-transfer-request", "transfer-not-found", "transfer-conflict", "transfer-too-large",
            "transfer-failed",
        )

        /**
         * Passes the stage change to reportConnectStage through stateLock's runIfCurrent with the
         * kernel session's id.
         */
        fun postSessionTimeoutMessage(
            activeSessionId: Long,
            startedAt: Long,
            failureState: ConnectionFailureState,
            stage: ConnectStage,
            remoteSession: RemoteSession,
            generation: Long?,
        ) = remoteSession.stateLock.runIfCurrent(activeSessionId) {
            remoteSession.reportConnectStage(activeSessionId, startedAt, failureState, stage, generation)
        }

        /**
         * The same as postSessionTimeoutMessage, stamped with the current elapsedRealtime.
         */
        @JvmStatic
        fun postElapsedEvent(
            remoteSession: RemoteSession,
            activeSessionId: Long,
            generation: Long?,
            stage: ConnectStage,
            failureState: ConnectionFailureState,
        ) = postSessionTimeoutMessage(
            activeSessionId = activeSessionId,
            startedAt = SystemClock.elapsedRealtime(),
            failureState = failureState,
            stage = stage,
            remoteSession = remoteSession,
            generation = generation,
        )

        fun markReached(remoteSession: RemoteSession, stage: ConnectionStage) = remoteSession.markStageReached(stage)

        /** A pointer position payload (PointerMoveCoroutine's form of pointerPosition). */
        fun pointerPayload(x: Double, y: Double): JsonObject = buildJsonObject {
            put("normalizedX", x.coerceIn(0.0, 1.0))
            put("normalizedY", y.coerceIn(0.0, 1.0))
        }

        /**
         * One pass of a buffer-drain wait for the clipboard request [requestId]: once its waiter has left
         * listenerMap (the host already answered, or the channel failed every waiter), the frames still pending are
         * dropped by ending the wait.
         */
        fun dropPendingFrame(requestId: Int, owner: RemoteSession) {
            // Throws IllegalStateException as soon as the waiter is gone.
            if (owner.listenerMap[requestId] == null) throw IllegalStateException("公网图片传输已结束")
        }

        /**
         * Switches without a trace and without reusing the id.
         */
        suspend fun awaitSourceReady(
            remoteSession: RemoteSession,
            source: RemoteCaptureSource,
        ) = remoteSession.switchCaptureSource(source, null, SystemClock.elapsedRealtime(), false)

        /**
         * Fails the step the connect trace was waiting for, unless the first frame has been
         * decoded or the trace is finished or absent.
         */
        fun reportSourceFailure(
            remoteSession: RemoteSession,
            reason: RemoteSourceErrorCode?,
        ) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val timeline = remoteSession.connectTimeline
            val frameDecoded = synchronized(timeline) {
                timeline.progress?.hasReached(ConnectionStage.FIRST_DECODED_FRAME) ?: false
            }
            if (frameDecoded) return
            val pendingStep = synchronized(timeline) {
                val progress = timeline.progress
                if (progress != null && !progress.finished) {
                    progress.steps.getOrNull(progress.index + 1)
                } else {
                    null
                }
            } ?: return
            runCatching {
                // A given reason wins; otherwise the next step's ordinal picks the code, so a step
                // with ordinal 7 fails as HOST_ANSWER_TIMEOUT.
                val failure = reason ?: when (pendingStep.ordinal) {
                    2 -> RemoteSourceErrorCode.AUTHORIZATION_DENIED
                    3 -> RemoteSourceErrorCode.SIGNAL_UNAVAILABLE
                    4 -> RemoteSourceErrorCode.KEY_EXCHANGE_TIMEOUT
                    5 -> RemoteSourceErrorCode.TURN_UNAVAILABLE
                    6 -> RemoteSourceErrorCode.OFFER_ICE_TIMEOUT
                    7 -> RemoteSourceErrorCode.HOST_ANSWER_TIMEOUT
                    8 -> RemoteSourceErrorCode.TRANSPORT_TIMEOUT
                    9 -> RemoteSourceErrorCode.CONTROL_CHANNEL_TIMEOUT
                    10 -> RemoteSourceErrorCode.CATALOG_TIMEOUT
                    11 -> RemoteSourceErrorCode.SOURCE_UNAVAILABLE
                    12 -> RemoteSourceErrorCode.FIRST_FRAME_TIMEOUT
                    13 -> RemoteSourceErrorCode.INPUT_ACK_TIMEOUT
                    else -> RemoteSourceErrorCode.UNKNOWN
                }
                // Progress is read again under the lock, since the trace can move on between the
                // two locked blocks.
                synchronized(timeline) {
                    val progress = timeline.progress ?: return
                    val step = if (!progress.finished) progress.steps.getOrNull(progress.index + 1) else null
                    if (step == null) return
                    timeline.update(progress.advance(step, StageStatus.FAILED, elapsedRealtime, failure))
                }
            }
        }

        /**
         * Fails the current switch stage with the given reason, stamped now; errors are dropped.
         */
        fun dispatchFrameEvent(
            remoteSession: RemoteSession,
            streamId: KeyInitContinuation,
        ) {
            val timestamp = SystemClock.elapsedRealtime()
            runCatching {
                remoteSession.errorHandler.failStage(
                    timestamp = timestamp,
                    reason = streamId,
                )
            }
        }
    }
    /** The live peer connection, null while none is open (ControllerTaskLambda kind 0 stops reconnecting once one is). */
    val connection: PeerConnection? get() = peerConnection

    /** Runs [step] under the command queue, one command at a time (ControllerTaskLambda kind 2). */
    internal suspend fun sendCommand(step: GrantRenewalStep) = commandQueue.withLock { step.run() }

    /** The connect timeline (routeTimeline = connectTimeline); callers lock on it (SwitchSourceCoroutine). */
    val routeTimeline: ConnectTimeline get() = connectTimeline

    /** The tracker of traced source switches, for the switch's UI_COMMITTED step (SwitchSourceCoroutine). */
    val switchTracker: SourceSwitchTracker get() = errorHandler
    /**
     * The source that a LAN connect shows first: the host's primary screen, as a kernel connect takes it (a guess
     * for LAN, where no source list comes before the first connect).
     */
    fun primaryScreenSource(): RemoteCaptureSource = createCaptureSource()
    /**
     * The remote instances heard on the LAN in one short listen (DiscoveryLoadContinuation polls this every two
     * seconds), one per host, with the time it was last heard. Guess: a listen lasts 1.5 s (the discovery socket's
     * own receive timeout).
     */
    suspend fun listInstances(): List<DiscoveredRemoteInstance> {
        // One entry per device id, holding the last time it was heard; the map is filled and read
        // under its own monitor.
        val heard = LinkedHashMap<String, Long>()
        // withTimeoutOrNull ends the discovery after 1.5 s without throwing.
        kotlinx.coroutines.withTimeoutOrNull(1_500L) {
            LanDiscovery(context as Application).discover(
                onFound = { synchronized(heard) { heard[it.payload.identity.deviceId] = System.currentTimeMillis() } },
                onLog = {},
            )
        }
        return synchronized(heard) { heard.map { (id, at) -> DiscoveredRemoteInstance(id, at) } }
    }
    /** The capture source that input goes to now (TouchpadListener takes it at a drag's release); null before one. */
    fun currentTarget(): RemoteCaptureSource? = captureSource
}
