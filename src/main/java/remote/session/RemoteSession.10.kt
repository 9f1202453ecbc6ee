package remote.session

import android.content.Context
import android.os.SystemClock
import app.session.LockGuard
import app.session.SessionController
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack
import remote.capture.LanFrameMonitor
import remote.profile.RemoteProfile
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class RemoteSession(
    private val context: Context,
    private val lanSession: ControllerLanSession,
    private val json: Json,
    private val onEvent: (Any?) -> Unit,
) {
    private val stateFlow = MutableStateFlow(RemoteMediaState())
    private val handlers = ConcurrentHashMap<String, (Any?) -> Unit>()
    private val channelsById = ConcurrentHashMap<String, DataChannel>()
    private val listeners = ConcurrentHashMap<String, JsonArray>()
    private val cache = ConcurrentHashMap<String, JsonObject>()
    private val callbacks = ConcurrentHashMap<String, CompletableDeferred<JsonObject?>>()
    private val listenerMap = ConcurrentHashMap<String, List<(Boolean) -> Unit>>()
    private val answers = ConcurrentHashMap<Int, CompletableDeferred<String>>()
    private val ackCounter = AtomicInteger()
    private val retryCounter = AtomicInteger()
    private val generation = AtomicInteger()
    private var activeMid: String? = null
    private val clientId = UUID.randomUUID().toString()
    private val commandQueue = LockGuard()
    // Received video track per MID of the current fresh-MID session.
    private val freshTracksByMid = linkedMapOf<String, VideoTrack>()
    private var answerDeferred: CompletableDeferred<String>? = null
    private var answerReady: CompletableDeferred<String>? = null
    private var negotiation = NegotiationAccumulator()
    private val eventTracker = EventTracker()
    private val stateLock = Any()
    private val errorHandler = SessionErrorHandler()

    private var peerConnection: PeerConnection? = null
    private var controlChannel: DataChannel? = null
    private var clipboardChannel: DataChannel? = null
    private var transferChannel: DataChannel? = null
    private var videoTrack: VideoTrack? = null
    private var framePool: FrameBindingPool? = null
    private var sessionJob: Job? = null
    private var lanProfile: RemoteProfile? = null
    private var lanFrameMonitor: LanFrameMonitor? = null
    private var session: SessionController? = null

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
        // Makes two attempts. Each one re-checks the profile identity and generation, so a retry
        // after either changes fails instead of connecting with stale authorization.
        repeat(2) {
            try {
                val current = requireNotNull(lanProfile) { "局域网媒体授权不可用" }
                require(generation == this.generation.get() && current === profile) {
                    "局域网媒体授权或连接代次已经变化"
                }
                return lanSession.connect(profile, serviceUrl, deviceId, clientId, sourceKind, displayId, windowKey, contentHint)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
            }
        }
        // Reached only after both attempts threw, so lastError is set.
        throw requireNotNull(lastError)
    }

    val state: StateFlow<RemoteMediaState> = stateFlow.asStateFlow()

    fun hasActiveSession(): Boolean = synchronized(stateLock) { session != null }

    fun bindFreshTracks(
        peer: PeerConnection,
        midRuntimeVersion: String,
        midOrder: List<String>,
        midActive: String,
        generation: Int,
        waitingForFirstFreshTrack: Boolean,
    ): VideoTrack {
        // Accepts only the "fresh-mid-v1" layout for the current generation and peer, with exactly
        // 12 distinct MIDs and the active MID among them; every mismatch throws the same message.
        require(midRuntimeVersion == "fresh-mid-v1" && generation == this.generation.get() && peerConnection === peer && midOrder.size == 12 && midOrder.distinct().size == midOrder.size && midActive in midOrder) { "strict-fresh-mid-session-mismatch" }
        val videoTransceivers = peer.transceivers.filter { it.receiver.track()?.kind() == "video" }
        val tracks = videoTransceivers.associate { transceiver ->
            val mid = requireNotNull(transceiver.mid) { "strict-fresh-mid-session-mismatch" }
            mid to
                (transceiver.receiver.track() as? VideoTrack ?: error("strict-fresh-mid-session-mismatch"))
        }
        // The received video tracks must cover exactly the 12 MIDs in midOrder, with none extra or
        // missing. All checks run before any field changes, so a rejected bind leaves the previous
        // binding intact.
        require(tracks.size == 12 && tracks.keys == midOrder.toSet()) { "strict-fresh-mid-session-mismatch" }
        // The old pool is released only after validation succeeds, then replaced by one keyed to
        // this generation and MID order.
        framePool?.release()
        framePool = FrameBindingPool(generation, midActive, midOrder)
        freshTracksByMid.clear()
        freshTracksByMid.putAll(tracks)
        val active = requireNotNull(freshTracksByMid[midActive]) { "strict-fresh-mid-active-track-missing" }
        videoTrack = active
        // Clears the stats baseline so values measured on the previous track are not compared with
        // the new one.
        eventTracker.lastStats = null
        eventTracker.lastTimestamp = null
        eventTracker.lastValue = 0.0
        val state = stateFlow.value
        // A new track has no confirmed frame yet. The status becomes "FIRST FRAME" only when the
        // caller is waiting for it.
        stateFlow.value = state.copy(
            status = if (waitingForFirstFreshTrack) "FIRST FRAME" else state.status,
            firstFrameAtElapsedMs = null,
            firstFrameConfirmed = false,
        )
        return active
    }

    fun failStage(error: Throwable) {
        // Maps the step after stageIndex; a finished handler, or an index already at the last
        // step, ignores the failure.
        val completed = synchronized(errorHandler) {
            if (errorHandler.finished) return
            val index = errorHandler.stageIndex
            SwitchStep.values().getOrNull(index + 1)
        } ?: return
        // Cancellation takes precedence. A timeout counts as a first-frame timeout only at that
        // step, and other errors depend on whether media is connected.
        val stage = when {
            error is CancellationException -> KeyInitContinuation.CANCELLED
            completed == SwitchStep.HOST_PREPARED -> KeyInitContinuation.PREPARE_FAILED
            completed == SwitchStep.FIRST_DECODED_FRAME && error is TimeoutCancellationException -> KeyInitContinuation.FIRST_FRAME_TIMEOUT
            completed == SwitchStep.FINALIZE_CONFIRMED -> KeyInitContinuation.FINALIZE_FAILED
            stateFlow.value.connected -> KeyInitContinuation.UNKNOWN
            else -> KeyInitContinuation.SESSION_UNCERTAIN
        }
        // Failures inside the handler are swallowed so reporting a failure never throws.
        runCatching { errorHandler.failStage(SystemClock.elapsedRealtime(), stage) }
    }

    suspend fun sendKeyboardHeartbeat() {
        // Empty payload, allowed while negotiation is in progress.
        sendCommand("keyboard-heartbeat", JsonObject(mutableMapOf()), mayDuringNegotiation = true, barrierBypass = false) { }
    }

    suspend fun startScreenCapture(requestMediaProjection: RequestMediaProjection): Boolean {
        val projection = commandQueue
        val state = stateFlow
        val mutation = checkNotNull(synchronized(stateLock) { session })
        val transitionView = checkNotNull(mutation.getActiveHandle())
        val activeSourceId = checkNotNull(state.value.source?.id)
        val activeSourceEpoch = state.value.sourceEpoch
        // Only the primary screen source can request projection.
        check(activeSourceId == "screen:primary")
        val captureReady =
            checkNotNull(projection.runIfUnlocked { requestMediaProjection(mutation, transitionView, activeSourceId, activeSourceEpoch) })
        return captureReady
    }

    suspend fun startRemoteCapture(displayId: String?, fps: Long, windowKey: String?, resetAdaptation: Boolean): Boolean {
        val transitionMonitor = stateFlow
        val identityError = fun(): Throwable = IllegalStateException("strict-fresh-mid-capture-mismatch")
        val mutation = synchronized(stateLock) { session } ?: throw identityError()
        val transitionView = mutation.getActiveHandle() ?: throw identityError()
        val activeSourceId = transitionMonitor.value.source?.id ?: throw identityError()
        val activeSourceEpoch = transitionMonitor.value.sourceEpoch
        if (activeSourceId != "screen:primary") throw identityError()
        // Session, handle, source id and epoch were captured before waiting for the lock. If any
        // changed meanwhile, it throws rather than selecting capture on a replaced session.
        return commandQueue.withLock {
            if (synchronized(stateLock) { session } !== mutation || mutation.getActiveHandle() !== transitionView ||
                transitionMonitor.value.source?.id != activeSourceId || transitionMonitor.value.sourceEpoch != activeSourceEpoch
            ) {
                throw identityError()
            }
            transitionView.selectCapture(displayId, fps, windowKey, resetAdaptation)
        }
    }

    suspend fun listRemoteSources(): List<RemoteCaptureSource> {
        val mutation = synchronized(stateLock) { session } ?: return emptyList<RemoteCaptureSource>()
        val transitionView = mutation.getActiveHandle() ?: return emptyList<RemoteCaptureSource>()
        // A null result from runIfUnlocked yields an empty list.
        val transitionMonitor = commandQueue.runIfUnlocked {
            mutation.listCaptureSources(transitionView)
        } ?: return emptyList<RemoteCaptureSource>()
        return transitionMonitor
    }

    suspend fun isCaptureReady(requireFreshFrame: Boolean): Boolean {
        val transitionView = stateFlow
        val mutation = synchronized(stateLock) { session } ?: return false
        val transitionMonitor = mutation.getActiveHandle() ?: return false
        val activeSourceId = transitionView.value.source?.id ?: return false
        val activeSourceEpoch = transitionView.value.sourceEpoch
        // A null result from runIfUnlocked reports not ready.
        return commandQueue.runIfUnlocked {
            // Throws if the session or its handle was replaced after the snapshot above.
            check(synchronized(stateLock) { session } === mutation && mutation.getActiveHandle() === transitionMonitor) { "strict-fresh-mid-capture-mismatch" }
            val media = transitionView.value
            // With requireFreshFrame, a connected matching source is not enough until the first
            // frame is confirmed.
            media.connected &&
                media.source?.id == activeSourceId &&
                media.sourceEpoch == activeSourceEpoch &&
                (!requireFreshFrame || media.firstFrameConfirmed)
        } ?: false
    }
}
