package remote.session

import android.content.Context
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.webrtc.DataChannel
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import remote.crawler.Crawler
import app.session.LockGuard
import app.evlabex.PublicIceServer
import remote.signaling.PublicSession
import app.evlabex.EvlaBexController
import remote.status.SessionStatus

class RemoteSession(
    private val billing: RemoteBillingEngine,
    private val crawler: Crawler,
    private val duplicateTracker: (Any?) -> Any?,
    private val context: Context,
    private val uiState: MutableStateFlow<RemoteSessionUiState>,
    private val resourceStates: ConcurrentHashMap<String, RouteResourceState>,
    private val resourcePolicies: ConcurrentHashMap<String, RouteResourcePolicy>,
    private val resourceLabels: ConcurrentHashMap<String, String>,
    private val requestStartTimes: ConcurrentHashMap<String, Long>,
    private val requestDeadlines: ConcurrentHashMap<String, Long>,
    private val lastAckTimes: ConcurrentHashMap<String, Long>,
    private val lastSendTimes: ConcurrentHashMap<String, Long>,
    private val requestSequence: AtomicInteger,
    private val messageSequence: AtomicInteger,
    private val connectionGeneration: AtomicInteger,
    private val lockGuard: LockGuard,
    private val pairedDevices: LinkedHashMap<String, PairedDevice>,
    private val tapRouteTracker: TapRouteTracker,
    private val scope: CoroutineScope
) {
    private var relayHealthJob: Job? = null
    private var evlaBex: PublicSession? = null

    @Volatile
    private var grantLease: EvlaBexGrantLease? = null

    @Volatile
    private var closing: Boolean = false

    private var connectionMonitorJob: Job? = null
    private var connectJob: Job? = null
    private var captureSource: RemoteCaptureSource? = null
    private var videoTrack: VideoTrack? = null

    @Volatile
    private var connected: Boolean = false

    @Volatile
    private var lastStatus: SessionStatus? = null

    private var peerConnection: PeerConnection? = null
    private var controlChannel: DataChannel? = null
    private var clipboardChannel: DataChannel? = null
    private var transferChannel: DataChannel? = null
    private var activeController: EvlaBexController? = null
    private var grantedPermissions: Set<String>? = null

    private lateinit var controlChannelOpen: CompletableDeferred<Unit>
    private lateinit var clipboardChannelOpen: CompletableDeferred<Unit>
    private lateinit var transferChannelOpen: CompletableDeferred<Unit>
    private lateinit var iceGatheringComplete: CompletableDeferred<Unit>
    private lateinit var firstCandidateGathered: CompletableDeferred<Unit>

    @Suppress("LongParameterList")
    suspend fun startEvlaBex(
        controller: EvlaBexController,
        clientId: String,
        permissions: List<String>,
        mediaProfile: RemoteMediaProfile,
        preferRemoteCaptureSource: Boolean,
        onProgress: suspend () -> Unit,
    ): List<RemoteVideoSource> {
        // Rejects missing "visual.view" and duplicate entries before any session state is touched.
        require("visual.view" in permissions && permissions.distinct().size == permissions.size) {
            "公网会话没有画面权限"
        }
        // Only these quality names and frame rates are accepted. For example, maxFps 24 fails
        // here.
        require(
            mediaProfile.quality in listOf("auto", "smooth", "clear") &&
                mediaProfile.maxFps in listOf(15, 30, 60)
        ) { "公网画质参数无效" }
        fetchSessionStatus("正在建立公网连接")
        connected = true
        activeController = controller
        grantedPermissions = permissions.toSet()
        val captureSource = currentCaptureSource()
        this.captureSource = captureSource
        videoTrack = null
        uiState.value = RemoteSessionUiState(
            captureSource = captureSource,
            mode = "public",
            stage = "PUBLIC SIGNALING",
            error = null
        )
        // Fresh deferreds for every attempt, so completions from an earlier attempt cannot satisfy
        // this attempt's waits. They are set before any observer is created.
        iceGatheringComplete = CompletableDeferred()
        firstCandidateGathered = CompletableDeferred()
        controlChannelOpen = CompletableDeferred()
        clipboardChannelOpen = CompletableDeferred()
        transferChannelOpen = CompletableDeferred()
        // Read once, so every callback of this attempt carries the same generation even if the
        // counter moves on.
        val generation = connectionGeneration.get()
        val onSignal = { signal: String -> handlePublicSignal(generation, signal) }
        // Signals are bound to the route that is active when the session starts
        val signalCallback = synchronized(tapRouteTracker) {
            val route = tapRouteTracker.activeRoute
            val callback: (String, String) -> Unit = { kind, payload ->
                tapRouteTracker.dispatch(route, kind, payload, onSignal)
            }
            callback
        }
        // Stays null until createSession returns, so the catch closes only a session that was
        // actually created.
        var session: PublicSession? = null
        try {
            onProgress()
            val created = controller.createSession(clientId, signalCallback)
            session = created
            evlaBex = created
            val factories = WebRtcFactoryProvider.getFactories(context)
            val factory = if (preferRemoteCaptureSource) factories.publicPhysicalFactory else factories.defaultFactory
            val configuration = PeerConnection.RTCConfiguration(created.iceServers.map(PublicIceServer::toIceServer)).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                iceTransportsType = PeerConnection.IceTransportsType.ALL
            }
            val connection = requireNotNull(
                factory.createPeerConnection(configuration, RemotePeerObserver(generation, this))
            ) { "无法创建公网 WebRTC 连接" }
            peerConnection = connection
            // All three channels are created before the offer, so the offer includes the data
            // channel section, and each one is ordered.
            val control = connection.createDataChannel("arc-control", DataChannel.Init().apply {
                ordered = true
            })
            controlChannel = control
            control.registerObserver(ControlChannelObserver(this, control))
            val clipboard = connection.createDataChannel("arc-clipboard", DataChannel.Init().apply {
                ordered = true
            })
            clipboardChannel = clipboard
            clipboard.registerObserver(ClipboardChannelObserver(this, clipboard))
            val transfer = connection.createDataChannel("arc-transfer", DataChannel.Init().apply {
                ordered = true
            })
            transferChannel = transfer
            transfer.registerObserver(TransferChannelObserver(this, transfer))
            // Twelve receive-only video transceivers are added before the offer, so the offer asks
            // for twelve video sections.
            repeat(12) {
                connection.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                    RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                    )
                )
            }
            val offer = connection.awaitOffer()
            connection.awaitSetLocalDescription(offer)
            // Gathering can already be complete at this point. Completing the deferred here keeps
            // the wait below from running to its timeout, and a later complete() on it is a no-op.
            if (connection.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
                iceGatheringComplete.complete(Unit)
            }
            // Waits up to 8 s for gathering to finish. On timeout it waits up to 15 s more for a
            // first candidate, and that second wait's failure is swallowed, so the offer is sent
            // with whatever candidates exist by then.
            val gathered = runCatching { withTimeout(8000L) { iceGatheringComplete.await() } }
            if (gathered.isFailure) {
                runCatching { withTimeout(15000L) { firstCandidateGathered.await() } }
            } else {
                delay(350L)
            }
            // Read after the gathering wait rather than using `offer`, so the SDP sent to the
            // controller carries the candidates gathered so far.
            val localDescription = requireNotNull(connection.localDescription) { "Controller 没有生成公网 WebRTC Offer" }
            markReached(ConnectionStage.CONTROLLER_OFFER_ICE_READY)
            onProgress()
            val answer = controller.negotiate(
                created.sessionId,
                captureSource.wireValue,
                localDescription.description,
                permissions,
                mediaProfile,
                "all",
                "fresh-mid-v1"
            )
            markReached(ConnectionStage.HOST_ANSWER_ARRIVED)
            val lease = EvlaBexGrantLease(
                answer.sessionId,
                created.connectionAttemptId,
                answer.grantToken,
                answer.grantId
            )
            registerGrantLease(lease)
            grantLease = lease
            uiState.value = uiState.value.copy(
                stage = "PUBLIC MEDIA CONNECTING",
                publicGrantId = lease.grantId
            )
            val description = SessionDescription(SessionDescription.Type.ANSWER, answer.answerSdp)
            // The answer is applied before binding, so the mids named in answer.mediaMids exist on
            // the connection's transceivers.
            connection.awaitSetRemoteDescription(description)
            bindFreshTracks(connection, answer.mediaStreamId, answer.mediaMids, answer.activeMediaMid, generation, overlayEnabled = false)
            // With half trickle, candidates keep flowing in a background job while the code below
            // waits on the control channel.
            if (answer.halfTrickle) {
                connectJob = scope.launch { exchangeTrickleCandidates(controller, answer, generation, connection) }
            }
            // Cancels any previous monitor so only one watches the connection.
            connectionMonitorJob?.cancel()
            connectionMonitorJob = scope.launch { monitorPublicConnection(generation) }
            // A timeout here throws TimeoutCancellationException, which is a
            // CancellationException, so the catch reports it as SelectionSource.CANCELLED rather
            // than null.
            withTimeout(15000L) { controlChannelOpen.await() }
            val catalog = requestSourceCatalog()
            markReached(ConnectionStage.SOURCE_CATALOG_READY)
            onProgress()
            uiState.value = uiState.value.copy(
                stage = "SELECT SOURCE",
                error = null,
                sourcesReady = true,
                sources = catalog.sources
            )
            return catalog.sources
        } catch (cause: Throwable) {
            reportSourceFailure(if (cause is CancellationException) SelectionSource.CANCELLED else null)
            val created = session
            if (created != null) {
                runCatching { controller.closeSession(created.sessionId) }
            }
            resetSession("PUBLIC FAILED", cause.message ?: "公网 WebRTC 协商失败")
            throw cause
        }
    }

    fun sendCommand(handler: PaymentLauncher, delay: Long, info: DisplayModeInfo, callback: PaymentLauncherCompanionClass) {
        runCatching { tapRouteTracker.schedule(handler, delay, info, callback) }
    }

}
