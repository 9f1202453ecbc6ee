package app.session

import android.os.SystemClock
import app.net.PreviewTunnel
import app.sound.SoundRecovery
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.jvm.internal.Ref
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.CodowLowLatencyDecoderFactory
import org.webrtc.DataChannel
import org.webrtc.VideoCodecInfo
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoTrack

/**
 * The controller side of one host's session kernel: the current [Permit], the peer connection and its data
 * channels, and the session's state flows. Everything runs on [scope]; events from WebRTC threads are relaunched
 * there and re-check [isCurrent] first, so a stale permit or a replaced channel changes nothing.
 *
 * Written from its callers and from the Java continuation frames of requestReply and handlePointerEvent; the other
 * protocol methods that only the frames name (negotiate, establishMedia, recover, …) are not written yet.
 */
class RemoteSessionController(
    val scope: CoroutineScope,
    val peerFactory: PeerConnectionFactory,
) : remote.session.InputChannel {
    /** Transport, control and source state of the current session; [KernelRtcState.error] is set once it fails. */
    @JvmField
    val sessionState = MutableStateFlow(KernelRtcState())

    /** Read-only view of [sessionState]. */
    val sessionStateFlow: StateFlow<KernelRtcState> get() = sessionState

    /** Where blocking transport work (closing the peer connection) runs. */
    @JvmField
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /** The network stats of the session in progress, fed once a second by the stats poll; null while none. */
    @JvmField
    @Volatile
    internal var statsCollector: RtcStatsCollector? = null

    /** The quality trace's event log that the stats poll's quality reports feed; null while none is traced. */
    @JvmField
    @Volatile
    var qualityLog: SessionQualityTracker? = null

    /** The peer connection whose stats are polled (the session's peer connection). */
    val connection: PeerConnection? get() = peerConnection

    /** The latest stats report of the peer connection, by stats id. */
    @JvmField
    @Volatile
    var latestStatsReport: Map<String, KernelReceiverStat>? = null

    /** Set once a stats poll shows the H.265 codec; never cleared. */
    @JvmField
    @Volatile
    var hevcSeen = false

    /** Why the session decodes H.264 when H.265 was possible (codec fallback); null when it is not a fallback. */
    @JvmField
    @Volatile
    var h264Reason: String? = null

    /** Decoder KPI samples of the stats poll. */
    @JvmField
    val kpiSamples = KpiSamples()

    /** What the session reports about itself; null while no telemetry runs. */
    @JvmField
    @Volatile
    var telemetry: SessionTelemetry? = null

    /** The display's refresh rate (Hz) while the session shows, or null. */
    @JvmField
    val refreshRate = MutableStateFlow<Int?>(null)

    /** The receive latency model; null while none runs. */
    @JvmField
    @Volatile
    var latencyModel: LatencyModel? = null

    /** Whether the session runs the service lanes (terminal, preview, power) as a terminal relay. */
    @JvmField
    @Volatile
    var terminalMode = false

    val isTerminalRelay: Boolean get() = terminalMode

    /** Desktop sound phase. */
    @JvmField
    val phaseState = MutableStateFlow(LogLevel.OFF)

    /** The permit of the session in progress, or null between sessions. */
    @JvmField
    @Volatile
    var currentSession: Permit? = null

    @JvmField
    var peerConnection: PeerConnection? = null

    /** Owner of the peer connection's ICE transports (the fork's port allocator). */
    @JvmField
    var portAllocator: PeerConnectionFactory.IceTransportOwner? = null

    val iceTransportOwner: PeerConnectionFactory.IceTransportOwner? get() = portAllocator

    /** Control channel (codow-kernel-control-v1) as the control protocol uses it. */
    @JvmField
    var controlChannel: DataChannel? = null

    /** The control channel as the peer setup opened it, used for input. */
    @JvmField
    var inputDataChannel: DataChannel? = null

    /** Desktop sound channel. */
    @JvmField
    var soundChannel: DataChannel? = null

    /** Plays the desktop sound of [soundChannel] (DesktopSound.kt); null until its hello frame arrives. */
    @JvmField
    @Volatile
    var phaseTimer: PlaybackController? = null

    /** The preview stream channels of the session, each with the sender and the tunnel that own it (at most 32). */
    internal val channelOwners: MutableMap<DataChannel, Pair<DataChannelSender, PreviewTunnel>> = ConcurrentHashMap()

    /** Completed when the control channel opens. */
    @JvmField
    var pendingReply: CompletableDeferred<Unit>? = null

    /**
     * View commands waiting for their ViewReply, by sequence, one map per kind of command (the reply handler
     * searches them in turn); each map holds one request at a time.
     */
    @JvmField val pendingRequests: MutableMap<Long, CompletableDeferred<JsonObject>> = ConcurrentHashMap()
    @JvmField val pendingKernelRequests: MutableMap<Long, CompletableDeferred<JsonObject>> = ConcurrentHashMap()
    @JvmField val pendingViewRequests: MutableMap<Long, CompletableDeferred<JsonObject>> = ConcurrentHashMap()
    @JvmField val pendingRelayRequests: MutableMap<Long, CompletableDeferred<JsonObject>> = ConcurrentHashMap()
    @JvmField val pendingFits: MutableMap<Long, CompletableDeferred<JsonObject>> = ConcurrentHashMap()
    @JvmField val pendingDisplayAcks: MutableMap<Long, CompletableDeferred<JsonObject>> = ConcurrentHashMap()
    @JvmField val pendingLaunches: MutableMap<Long, CompletableDeferred<JsonObject>> = ConcurrentHashMap()
    @JvmField val pendingNetworkStatusRequests: MutableMap<Long, CompletableDeferred<JsonObject>> = ConcurrentHashMap()

    /** Binds decoded frames to the session and source epoch they must carry (SEI identity); switches wait on it. */
    @JvmField
    val frameGate = SessionHolder(0)

    /** The renderer's frame holder: its sink and the last frame, cleared when the source changes. */
    @JvmField
    val performanceMonitor = VideoFrameHolder()

    /** The source epoch of a display switch that the host has not confirmed yet. */
    @JvmField
    @Volatile
    var pendingDisplayEpoch: Long? = null

    /** Whether the user wants desktop sound. */
    @JvmField
    @Volatile
    var wantsSession = false

    @JvmField
    var mediaRecovery: Job? = null

    @JvmField
    var reconnectJob: Job? = null

    /** Last outbound control sequence; each request takes the next one. */
    @JvmField
    var outboundSequence = 0L

    /** A standby peer prepared before any session exists, and when that began. */
    @JvmField
    var standbyJob: CompletableDeferred<*>? = null
    @JvmField
    var standbyStartedAt = 0L

    /** The service request in flight on the service channel (one at a time), and the last service sequence used. */
    @JvmField
    internal var inFlight: ServiceWaiting? = null
    @JvmField
    var lastSequence = 0L

    /**
     * Checks that a service request on [lane] may go out for [permit]: the permit is the session in progress, the
     * session has not failed, its transport is connected under the permit's generation, and the permit grants the
     * capability that the lane's request needs.
     */
    fun validateControlTarget(permit: Permit, lane: String, payload: JsonObject?, sourceEpoch: Long?) {
        check(isCurrent(permit)) { "kernel-stale-session" }
        val state = sessionState.value
        check(state.error == null && state.transportConnected && state.generation == permit.binding.generation) {
            "kernel-service-unavailable"
        }
        check(permit.capabilities.contains(ServiceMessages.mapLaneToService(payload ?: JsonObject(emptyMap()), lane))) {
            "kernel-service-not-granted"
        }
    }

    /** The check that a service command makes before it is framed and sent ([sendRequest]). */
    fun sendMessage(permit: Permit, lane: String, payload: JsonObject, sourceEpoch: Long?) =
        validateControlTarget(permit, lane, payload, sourceEpoch)

    /** The service request waiting for its reply, and the newest sequence that a reply may carry. */
    internal var pendingTransfer: ServiceWaiting?
        get() = inFlight
        set(value) { inFlight = value }
    val lastReconnectAt: Long get() = lastSequence

    /** A message on one of the session's channels: a reply on the service channel goes to its waiting request. */
    fun handleChannelMessage(permit: Permit, channel: DataChannel, bytes: ByteArray, binary: Boolean) {
        if (channel === soundChannel) return handleSoundMessage(permit, channel, bytes, binary)
        if (!isCurrent(permit) || binary || channel !== controlChannel) return
        ChannelResponseHandler(scope, this, permit, channel, bytes).handle()
    }

    /**
     * Sends one service command on [lane] and waits for its ServiceReply: the service channel is opened once (and
     * the request checked) by [openChannelContinuation], the command framed and sent by [sendRequest], and the reply
     * completed by [ChannelResponseHandler]. Only one request is in flight; it is cleared when it ends.
     */
    suspend fun dispatchRequest(permit: Permit, lane: String, payload: JsonObject, sourceEpoch: Long?): JsonObject {
        openChannelContinuation(this, permit, lane, payload, sourceEpoch).await()
        val waiting = sendRequest(this, permit, lane, payload, sourceEpoch, Ref.BooleanRef())
        try {
            return waiting.deferred.await()
        } finally {
            if (inFlight === waiting) inFlight = null
        }
    }

    /** The session's low-latency decoder factory, which prepares standby decoders; null until the peer factory has one. */
    @JvmField
    @Volatile
    var lowLatencyDecoders: CodowLowLatencyDecoderFactory? = null

    /**
     * Starts preparing a decoder for a standby peer (H.265 with [hevc], else H.264) of [size] (width, height), or
     * of the size the factory expects when null; null without a decoder factory. [startedAt] is when the standby
     * began.
     */
    fun createHevcDecoder(startedAt: Long, hevc: Boolean, size: IntArray?): DecoderPreparation? {
        val factory = lowLatencyDecoders ?: return null
        val codec = if (hevc) "H265" else "H264"
        val format = VideoCodecInfo(codec, emptyMap(), emptyList())
        return DecoderPreparation(factory, format, size ?: factory.expectedSize(codec, true), factory.beginPreparation())
    }

    /**
     * Forgets what a previous session left waiting: its view and service requests fail with kernel-session-reset,
     * and its queued input, pending display switch and feedback sample are dropped.
     */
    fun resetPendingState() {
        val reset = IllegalStateException("kernel-session-reset")
        for (map in listOf(
            pendingRequests, pendingKernelRequests, pendingViewRequests, pendingRelayRequests, pendingFits,
            pendingDisplayAcks, pendingLaunches, pendingNetworkStatusRequests,
        )) {
            map.values.forEach { it.completeExceptionally(reset) }
            map.clear()
        }
        inFlight?.deferred?.completeExceptionally(reset)
        inFlight = null
        pendingInputs.values.forEach { it.complete(false) }
        pendingInputs.clear()
        for (queue in listOf(pointerQueue, wheelQueue)) {
            queue.timer?.cancel()
            queue.timer = null
            queue.pending = null
            queue.outstanding.clear()
        }
        pendingDisplayEpoch = null
        latestFeedback = null
    }

    /** When the current video track was attached (elapsedRealtime); render callbacks before it are not counted. */
    @JvmField
    @Volatile
    var lastGeneration = 0L

    /**
     * The session in progress, else kernel-stale-session. [reference] is not compared: its callers pass a session
     * number (the renderer check) or the clock reading that a stats poll starts from.
     */
    @Suppress("UNUSED_PARAMETER")
    fun requireSession(reference: Long): Permit = requireSession()

    /** The first render callback of [track] at [callbackTime], for the session of [generation]. */
    suspend fun bindTrack(generation: Long, track: VideoTrack, callbackTime: Long) {
        kotlinx.coroutines.coroutineScope { remoteVideoRenderCheck(generation, track, callbackTime)(this) }
    }

    /** Whether [permit] is the session in progress. */
    fun isCurrent(permit: Permit?): Boolean = permit != null && currentSession === permit

    /** The session in progress; a stale caller fails with kernel-stale-session. */
    fun requireSession(): Permit = currentSession ?: throw IllegalStateException("kernel-stale-session")

    /** Runs [mutate] only while [permit] is still the session in progress. */
    fun request(permit: Permit, mutate: () -> Unit) {
        if (isCurrent(permit)) mutate()
    }

    /** Records [reason] as the session's error (the first one wins) and closes its channels. */
    fun failSession(reason: String) {
        val state = sessionState.value
        if (state.error == null) sessionState.value = state.copy(error = reason)
        closeChannels()
    }

    /** Closes the control, input and sound channels and forgets them. */
    fun closeChannels() {
        val channels = listOfNotNull(controlChannel, inputDataChannel, soundChannel).distinct()
        controlChannel = null
        inputDataChannel = null
        soundChannel = null
        phaseTimer?.stop()
        phaseTimer = null
        inFlight?.deferred?.completeExceptionally(IllegalStateException("kernel-service-closed"))
        inFlight = null
        for (channel in channels) {
            releaseChannelObserver(channel)
            channel.close()
        }
        sessionState.value = sessionState.value.copy(controlOpen = false)
    }

    fun releaseChannelObserver(channel: DataChannel) {
        channel.unregisterObserver()
    }

    /** Sets the desktop sound phase. */
    fun updateConnectionPhase(phase: LogLevel) {
        phaseState.value = phase
        // Sound turned off ends its playback and its channel (stopSound).
        if (phase == LogLevel.OFF) stopSound()
    }

    /**
     * A state change of one of the session's channels. The control channel's opening completes [pendingReply], its
     * closing closes all channels; the sound channel's closing makes sound UNAVAILABLE if the user wants it, else OFF.
     */
    fun handleChannelStateChange(permit: Permit, channel: DataChannel) {
        if (!isCurrent(permit)) return
        val state = channel.state()
        val closing = state == DataChannel.State.CLOSING || state == DataChannel.State.CLOSED
        if (channel === controlChannel) {
            if (state == DataChannel.State.OPEN) pendingReply?.complete(Unit) else if (closing) closeChannels()
        } else if (channel === soundChannel && closing) {
            updateConnectionPhase(if (wantsSession) LogLevel.UNAVAILABLE else LogLevel.OFF)
        }
    }

    /**
     * ICE results of the current peer for the signalling: each usable local candidate as an [IceCandidateEntry]
     * of the permit's generation (a failure goes in as [Failed]).
     */
    @JvmField
    val iceEvents = Channel<IceGeneration>(Channel.UNLIMITED)

    /** Completed when the current peer has gathered all its ICE candidates. */
    @JvmField
    var iceReady = CompletableDeferred<Unit>()

    /** A usable local candidate of [permit]'s peer goes to the signalling. */
    fun forwardIceCandidate(permit: Permit, candidate: IceCandidate) {
        if (isCurrent(permit)) iceEvents.trySend(IceCandidateEntry(permit.binding.generation, candidate))
    }

    fun notifyIceGatheringComplete(permit: Permit, state: PeerConnection.IceGatheringState) {
        if (isCurrent(permit) && state == PeerConnection.IceGatheringState.COMPLETE) iceReady.complete(Unit)
    }

    /** The host's video track, once the peer has added it. */
    @JvmField
    var remoteVideoTrack: VideoTrack? = null

    /** The host's video track: the first one is published in [sessionState]; a second track fails the session. */
    fun attachVideoTrack(permit: Permit, track: VideoTrack) {
        if (!isCurrent(permit)) return
        val current = remoteVideoTrack
        if (current != null && current !== track) {
            failSession("kernel-multiple-video-tracks")
        } else if (current !== track) {
            remoteVideoTrack = track
            lastGeneration = SystemClock.elapsedRealtime()
            sessionState.value = sessionState.value.copy(videoTrack = track)
        }
    }

    /** Open transport outages; [TransitionWatchdog] fails the session when one outlasts its deadline. */
    @JvmField
    val outageTracker = OutageTracker()

    /**
     * The peer connection's state: CONNECTED and DISCONNECTED set whether the transport is connected (a
     * disconnect opens an outage that [TransitionWatchdog] watches, a connect closes it); FAILED fails the
     * session with kernel-transport-lost.
     */
    fun setPcState(permit: Permit, state: PeerConnection.PeerConnectionState) {
        if (!isCurrent(permit)) return
        when (state) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                outageTracker.clear(permit)
                sessionState.value = sessionState.value.copy(transportConnected = true)
            }
            PeerConnection.PeerConnectionState.DISCONNECTED -> {
                sessionState.value = sessionState.value.copy(transportConnected = false)
                val now = SystemClock.elapsedRealtime()
                outageTracker.begin(permit, now + OutageTracker.OUTAGE_GRACE_MS)
                scope.launch { TransitionWatchdog(this@RemoteSessionController, permit, now).run() }
            }
            PeerConnection.PeerConnectionState.FAILED -> failSession("kernel-transport-lost")
            else -> Unit
        }
    }

    /** A sound channel message too large to be a sound frame: sound becomes UNAVAILABLE. */
    fun handleOversizedMessage(permit: Permit, channel: DataChannel) {
        if (isCurrent(permit) && soundChannel === channel) updateConnectionPhase(LogLevel.UNAVAILABLE)
    }

    /**
     * The diagnostics report that [uploadDiagnostics] appends to (file native-receiver-*); samples go to it only
     * while it is [SampleReport.instance]. Null until one is set up.
     */
    @JvmField
    @Volatile
    var diagnosticsStore: SampleReport? = null

    /** Appends one stats sample to [diagnosticsStore] and rewrites its file ([LogWriteJob]). */
    suspend fun uploadDiagnostics(offsetMs: Long, atMs: Long, sourceEpoch: Long, sample: JsonObject) {
        LogWriteJob(this, offsetMs, atMs, sourceEpoch, sample).run()
    }

    /** Media state of the session; a display switch needs the host's magic-button support from it. */
    @JvmField
    val statsState = SessionStatsState()

    /** The media-state poll's counters and the last media state the host reported. */
    @JvmField
    val qualityCounters = MediaProbeCounters()

    /** The broker signalling channel of the session in progress; MediaStateLoop.startupLoop reads it. */
    @JvmField
    @Volatile
    var signalChannel: KernelChannel? = null

    /** Coalescing pointer and wheel input of the control channel. */
    @JvmField
    val pointerQueue = InputQueue<Any>()
    @JvmField
    val wheelQueue = InputQueue<WheelAccumulation>()

    /** Media feedback waiting to go to the host on the control channel ([sendLatestSample]). */
    @JvmField
    @Volatile
    var latestFeedback: ReceiverFeedback? = null

    /** When the host last accepted media feedback (elapsedRealtime) and which measure it came from (StatsPollingCoroutine). */
    @JvmField
    @Volatile
    var lastFeedbackAt: Long = 0L
    @JvmField
    @Volatile
    var lastFeedbackSource: Pair<Boolean, String>? = null

    /** Input sent on the control channel that waits for its InputAck, by sequence; completed with "applied". */
    @JvmField
    val pendingInputs: MutableMap<Long, CompletableDeferred<Boolean>> = ConcurrentHashMap()

    /** Pointer input that stopped waiting for its ack; a late ack for it is still accepted. */
    @JvmField
    val pendingPointerBuffer = PointerAckWindow()

    /** The session's state as the input path reads it (the same flow as [sessionState]). */
    val connectionState: MutableStateFlow<KernelRtcState> get() = sessionState

    /**
     * Sends the view command [command] (select-source, select-display) for [sourceId] and waits for its
     * ViewReply; a refusal fails with [KernelCommandException]. The request's slot is freed when the wait ends.
     */
    suspend fun requestFocus(permit: Permit, command: String, sourceId: String): JsonObject =
        requestReply(permit, command, null, sourceId, null, null, null, null, null, Long.MAX_VALUE, null)

    /**
     * Routed input (RemoteSession.sendCommand's input route): [request], a {kind, body} whose body names the source
     * and its epoch, goes out on the control channel for the session in progress (DeltaReportSuspend): pointer moves
     * coalesced, wheel deltas summed, anything else at once. [target] names the route's target, which the session's
     * binding already tells the host, so it is not sent (a guess). False when the event could not go out.
     */
    override suspend fun handlePointerEvent(target: String, request: JsonObject): Boolean {
        val body = request.getValue("body").jsonObject
        val input = InputTarget(requireSession(), body.getValue("sourceId").jsonPrimitive.content, body.getValue("sourceEpoch").jsonPrimitive.long)
        val queue = DeltaReportSuspend(this)
        return when (request["kind"]?.jsonPrimitive?.content) {
            "pointer-move" -> queue.queuePointerInput(input, request)
            "wheel" -> queue.queueWheelInput(input, request)
            else -> queue.sendInput(input, request)
        }
    }

    /**
     * Sends the view command [command] for [permit], framed with the given fields (SessionValidator.buildViewCommand),
     * and waits up to [timeoutMs] for its ViewReply; a refusal fails with [KernelCommandException], no reply in time
     * with a TimeoutCancellationException. The request's slot is freed when the wait ends.
     */
    suspend fun requestReply(
        permit: Permit, command: String, arg: Boolean?, subject: String?, value: Long?, requestId: String?,
        loading: RemoteViewSize?, timing: JsonObject?, program: Boolean?, timeoutMs: Long, tvDeviceId: String?,
    ): JsonObject {
        val pair = kernelViewSendContinuation(this, permit, command, arg, subject, value, requestId, loading, timing, program, tvDeviceId)
        try {
            return withTimeout(timeoutMs) { pair.second.await() }
        } finally {
            for (map in listOf(pendingRequests, pendingKernelRequests, pendingViewRequests, pendingRelayRequests, pendingFits,
                pendingDisplayAcks, pendingLaunches, pendingNetworkStatusRequests)) map.remove(pair.first)
        }
    }
    // The state that PeerSessionSetup resets or sets when a session's peer is set up.

    /**
     * The profile-level-id that the last accepted receive offer carries (PeerSessionSetup); null while a setup
     * runs. The name is the first commit's.
     */
    @Volatile
    var lastOperatorInputAt: String? = null

    /** Input events queued for the control channel; a new session drains what an earlier one left. */
    val inputEvents = Channel<JsonObject>(Channel.UNLIMITED)

    /** The pending disconnect notice and the screen-share job of the previous session; a new setup cancels both. */
    @JvmField
    var disconnectNoticeJob: Job? = null
    @JvmField
    var screenShareJob: Job? = null

    /** The video source that the host last reported, and its selection as a flow; reset to unknown per session. */
    val sampleJob = SampledSource()
    val stateFlow = MutableStateFlow(VideoSourceSelection.UNKNOWN)

    /** Media recoveries tried in this session. */
    @Volatile
    var retryCount = 0

    /** Whether the UI offers control over the picture ([publishCapabilities]). */
    val overlayController = ControlOverlay()

    /** The permit's capabilities as the UI may use them: input.control only while [overlayController] allows it. */
    val grantedCapabilities = MutableStateFlow<Set<String>>(emptySet())

    /** The permit that requests of this session go out under, with the last request, reply and failure. */
    val permitGate = PermitGate()

    /** When the session's outage clock started (the peer setup); nothing reads it yet. */
    @Volatile
    var reportOutageDuration: RetryDelay? = null

    /** A standby peer parked for the next session ([reclaimStandbyPeer]). */
    @Volatile
    internal var lastFrameAt: PeerSession? = null

    /** The session generation that the prepared decoder was set up for. */
    @Volatile
    var decoderPeerId: Long? = null

    /** When the input (control) channel of the session was set up. */
    @Volatile
    var inputChannelOpenedAt: ChannelOpenTime? = null

    /** Whether the local receive offer lists the preferred video codec; null for a session with no video. */
    @Volatile
    var offerHasPreferredCodec: Boolean? = null

    companion object {
        /** Ends a peer: its control channel, the connection and its ICE transports. */
        internal fun closePeer(peer: PeerSession) {
            runCatching { peer.controlChannel.close() }
            runCatching { peer.peerConnection.close() }
            peer.iceOwner.close()
        }
    }
    /** The desktop sound's mute and recovery state (StateUpdateCoroutine kinds 1 and 2). */
    @JvmField
    val soundRecovery = SoundRecovery()

    /** Set once [requestSound] has tried to open the sound channel; turning sound on clears it. */
    @JvmField
    @Volatile
    var soundAttempted = false

    /**
     * Whether the capture shows the host's cursor, as a SignatureEngine in its change-tracker role: engine is the
     * host's [RemoteCursorSupport], keys the value of the capture-cursor request in flight (null while none),
     * pending the value that the host last applied (null until one), forSigning the value the user wants.
     */
    @JvmField
    val cursorState = app.signing.SignatureEngine().apply { engine = RemoteCursorSupport.UNKNOWN }

    /**
     * Opens the desktop sound channel of the session in progress, once per turn-on ([soundAttempted]), while sound
     * is wanted; a channel left from an earlier attempt is closed first. Its messages and state changes come back
     * through [SessionChannelObserver] ([handleChannelMessage], [handleChannelStateChange]); a channel that cannot
     * be created makes sound UNAVAILABLE. The label and the unordered, no-retransmit delivery are guesses (no
     * caller names them): the jitter buffer conceals lost packets.
     */
    fun requestSound() {
        val permit = currentSession ?: return
        val peer = peerConnection ?: return
        if (!wantsSession || soundAttempted) return
        soundAttempted = true
        soundChannel?.let { old ->
            soundChannel = null
            phaseTimer?.stop()
            phaseTimer = null
            releaseChannelObserver(old)
            old.close()
        }
        val channel = peer.createDataChannel(
            "codow-desktop-sound-v1",
            DataChannel.Init().apply {
                ordered = false
                maxRetransmits = 0
            },
        ) ?: return updateConnectionPhase(LogLevel.UNAVAILABLE)
        soundChannel = channel
        channel.registerObserver(SessionChannelObserver(this, permit, channel))
    }

    /** The user's desktop sound switch: on opens the sound channel ([requestSound]), off sets OFF. */
    fun setSoundWanted(enabled: Boolean) {
        scope.launch {
            wantsSession = enabled
            if (enabled) {
                // Turning sound on clears soundAttempted before requestSound runs.
                soundAttempted = false
                requestSound()
            } else {
                // Turning it off sets the phase to OFF and sends no request.
                updateConnectionPhase(LogLevel.OFF)
            }
        }
    }
}
