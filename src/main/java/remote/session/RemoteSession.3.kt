package remote.session

import android.content.Context
import android.os.SystemClock
import app.compare.TimedSession
import app.account.RemoteLatencySample
import app.session.ConnectStage
import app.session.ConnectionFailureState
import app.session.LockGuard
import app.session.RecordStore
import app.session.SessionController
import app.session.SessionRecord
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteInputMethodStatus
import com.obdavan.remote.controller.remote.RemoteInputMethodStatusResponse
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.webrtc.VideoTrack

class RemoteSession internal constructor(
    val context: Context,
    val config: HostRepository,
    val viewStateStore: StateFlow<RemoteMediaState>,
    val messageCodec: Json,
    val requestSender: (String) -> Unit,
) {
    suspend fun getInputMethodStatus(): RemoteInputMethodStatusResponse {
        require(viewStateStore.value.transport == "public") { "当前不是公网会话" }
        val response = sendCommand(
            type = "input-method-status",
            payload = JsonObject(linkedMapOf()),
            replace = true,
            critical = false,
            block = {},
        )
        // A response without inputMethod, or without a boolean available, is rejected. The label
        // strings are cut to 64, 32 and 64 characters, and a missing one becomes empty. handle,
        // imeOpen and nativeMode stay null when absent.
        val ime = (response["inputMethod"] ?: throw IllegalStateException("公网输入法状态响应无效")).jsonObject
        val status = RemoteInputMethodStatus(
            handle = ime["handle"]?.jsonPrimitive?.contentOrNull,
            available = ime["available"]?.jsonPrimitive?.booleanOrNull ?: throw IllegalStateException("公网输入法状态响应无效"),
            languageId = ime["languageId"]?.jsonPrimitive?.contentOrNull.orEmpty().take(64),
            languageTag = ime["languageTag"]?.jsonPrimitive?.contentOrNull.orEmpty().take(32),
            languageLabel = ime["languageLabel"]?.jsonPrimitive?.contentOrNull.orEmpty().take(64),
            imeOpen = ime["imeOpen"]?.jsonPrimitive?.booleanOrNull,
            nativeMode = ime["nativeMode"]?.jsonPrimitive?.booleanOrNull,
        )
        return RemoteInputMethodStatusResponse(currentCaptureSource().id, status)
    }

    var sessionId: String? = null

    @Volatile
    var running = false
    var session: SessionController? = null
    var videoTrack: VideoTrack? = null
    var activeVideoTrack: VideoTrack? = null
    var videoSink: KernelVideoSink? = null
    var pendingControl: ControlLink? = null

    val isAuthorizedSession: Boolean
        get() = synchronized(stateLock) {
            session?.requireMediaSource()?.activeSourceId == "42e034"
        }

    val handlers = ConcurrentHashMap<String, (JsonObject) -> Unit>()
    val channelsById = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    val listeners = ConcurrentHashMap<String, CompletableDeferred<JsonObject?>>()
    val callbacks = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    val listenerMap = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    val answers = ConcurrentHashMap<String, CompletableDeferred<String>>()
    val ackCounter = AtomicInteger(1)
    val generation = AtomicInteger(0)
    val commandQueue = LockGuard()
    val clock = Mutex()

    val freshTracksByMid = LinkedHashMap<String, VideoTrack>()

    var connectJob: Job? = null
    var mediaJob: Job? = null
    var ackState: Job? = null
    var answerDeferred: Job? = null
    var answerReady: CompletableDeferred<Unit>? = null
    var answerState: CompletableDeferred<Unit>? = null
    var dataState: CompletableDeferred<Unit>? = null

    val connectTimeline: ConnectTimeline
    val stateLock = TimedSession()
    val sendQueue: RecordStore
    val errorHandler: SourceSwitchTracker

    val activeCapture: Any?
        get() = synchronized(stateLock) {
            session?.getActiveHandle()
        }

    @Volatile
    var clientState: RemoteLatencySample? = null

    /**
     * Ids are always positive because they key the pending-request maps and requestPublicService
     * rejects anything at or below zero. When getAndIncrement hands back zero or a negative, the
     * CAS puts 1 back only if no other caller has moved the counter since, so racing callers do
     * not reset it twice.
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
     * The old sink is detached before the new one is attached, so frames never reach two sinks at
     * once. The fields are cleared first, so a removeSink failure, which is swallowed, still
     * leaves the new track attached.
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
            id = generation,
            owner = this,
            sessionId = sessionId,
            track = track,
        )
        activeVideoTrack = track
        videoSink = sink
        track.addSink(sink)
    }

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

    suspend fun sendPointerButton(button: String, action: String, x: Double, y: Double, freshClick: Boolean) {
        require(button in setOf("left", "right", "middle") && action in setOf("down", "up"))
        // freshClick is only allowed on a left-button press.
        require(!freshClick || (button == "left" && action == "down"))
        require(!freshClick || (button == "left" && action == "down"))
        sendCommand(
            type = "pointer-button",
            payload = buildJsonObject {
                // Coordinates are clamped into the unit square, e.g. x = 1.3 is sent as 1.0 and x
                // = -0.2 as 0.0.
                put("normalizedX", x.coerceIn(0.0, 1.0))
                put("normalizedY", y.coerceIn(0.0, 1.0))
                put("button", button)
                put("action", action)
                // The key is left out entirely unless freshClick is set.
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
     * The record goes to requestSender before it is queued, so a full queue or a failing sender
     * does not stop the other path.
     */
    fun publishRecord(record: SessionRecord) {
        runCatching { requestSender(record.format()) }
        val store = sendQueue
        try {
            synchronized(store) {
                if (!store.offer(record)) return
                store.pendingCount += 1L
                // At most one drain is scheduled at a time; later records only raise pendingCount
                // and are picked up by the drain already pending.
                if (store.drainScheduled) return
                store.drainScheduled = true
            }
            try {
                store.executor.invoke { store.drain() }
            } catch (throwable: Throwable) {
                // If the executor rejects the drain, the flag is cleared so the next published
                // record can schedule one again. Otherwise the queue would stay stuck as
                // "scheduled".
                synchronized(store) {
                    store.drainScheduled = false
                }
            }
        } catch (ignored: Throwable) {
            // Queue failures never reach the caller.
        }
    }

    suspend fun renderRemoteTrack(track: VideoTrack, timestamp: Long) {
        // The controller and permit are taken under stateLock, but bindTrack runs outside it. The
        // track is bound only while the permit still belongs to this sessionId and is the same
        // instance, by identity, as the one in the view state. A stale track is silently ignored.
        val target = synchronized(stateLock) {
            val controller = session
            val permit = controller?.getActiveHandle()
            if (controller != null && permit != null &&
                sessionId == permit.binding.id && viewStateStore.value.videoTrack === track
            ) {
                controller to permit
            } else {
                null
            }
        } ?: return
        val (controller, permit) = target
        runCatching {
            controller.requireMediaSource().bindTrack(permit.binding.sequence, track, timestamp)
        }
    }

    suspend fun releaseKeys() {
        sendCommand(
            type = "release-keys",
            payload = JsonObject(linkedMapOf()),
            replace = true,
            critical = false,
            block = releaseKeysBlock(),
        )
    }

    suspend fun releaseKeysUrgently() {
        sendCommand(
            type = "release-keys",
            payload = JsonObject(linkedMapOf()),
            replace = true,
            critical = true,
            block = forceReleaseKeysBlock(),
        )
    }

    suspend fun requestPublicService(operation: String): JsonObject {
        requireChannel()
        val requestId = allocateId()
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
        val deferred = CompletableDeferred<JsonObject>()
        // putIfAbsent refuses to overwrite a waiter that is still pending under the same id, which
        // can happen once ids wrap.
        if (callbacks.putIfAbsent(requestId, deferred) != null) {
            throw IllegalStateException("公网服务请求冲突")
        }
        try {
            sendControlMessage(request)
            // withTimeout throws TimeoutCancellationException after 10 s if no response arrives.
            val response = withTimeout(10000L) { deferred.await() }
            val result = PublicServiceProtocol.parseResponse(requestId, response, operation)
            result.error?.let { throw IllegalStateException(it) }
            return result.payload ?: throw IllegalArgumentException("invalid-public-service-response")
        } finally {
            callbacks.remove(requestId)
        }
    }

    suspend fun requestSourceCatalog(): SourceCatalog {
        requireChannel()
        val requestId = allocateId()
        val deferred = CompletableDeferred<JsonObject>()
        if (channelsById.putIfAbsent(requestId, deferred) != null) {
            throw IllegalStateException("公网来源目录请求冲突")
        }
        try {
            sendControlMessage(PublicServiceProtocol.catalogRequest(requestId))
            // The catalog waits 8 s, and its waiters live in channelsById, apart from the
            // public-service requests.
            val response = withTimeout(8000L) { deferred.await() }
            return PublicServiceProtocol.parseCatalog(response, requestId)
        } finally {
            channelsById.remove(requestId)
        }
    }

    companion object {

        val inputActions = setOf(
            "text",
            "shortcut",
            "pointer",
            "drag",
            "input-method-switch",
            "input-mode-toggle",
        )

        val fileOperations = setOf(
            "list",
            "upload.create",
            "upload.chunk",
            "download.chunk",
        )

        fun postSessionTimeoutMessage(
            activeSessionId: Long,
            startedAt: Long,
            failureState: ConnectionFailureState,
            stage: ConnectStage,
            remoteSession: RemoteSession,
            generation: Long?,
        ) = remoteSession.stateLock.runIfCurrent(
            activeSessionId,
            KernelTimingEvent(activeSessionId, startedAt, failureState, stage, remoteSession, generation),
        )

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

        suspend fun awaitSourceReady(
            remoteSession: RemoteSession,
            source: RemoteCaptureSource,
        ) = remoteSession.switchCaptureSource(source, null, SystemClock.elapsedRealtime(), false)

        fun reportSourceFailure(
            remoteSession: RemoteSession,
            reason: AccountSelection?,
        ) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val timeline = remoteSession.connectTimeline
            val frameDecoded = synchronized(timeline) {
                timeline.progress?.hasReached(ConnectStep.FIRST_DECODED_FRAME) ?: false
            }
            // Once a frame has been decoded, later source failures no longer mark a connect step
            // as failed.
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
                // The failure is chosen from the ordinal of the pending step when no reason is
                // given. Ordinals 0, 1 and anything above 13 fall back to UNKNOWN.
                val failure = reason ?: when (pendingStep.ordinal) {
                    2 -> AccountSelection.AUTHORIZATION_DENIED
                    3 -> AccountSelection.SIGNAL_UNAVAILABLE
                    4 -> AccountSelection.KEY_EXCHANGE_TIMEOUT
                    5 -> AccountSelection.TURN_UNAVAILABLE
                    6 -> AccountSelection.OFFER_ICE_TIMEOUT
                    7 -> AccountSelection.HOST_ANSWER_TIMEOUT
                    8 -> AccountSelection.TRANSPORT_TIMEOUT
                    9 -> AccountSelection.CONTROL_CHANNEL_TIMEOUT
                    10 -> AccountSelection.CATALOG_TIMEOUT
                    11 -> AccountSelection.SOURCE_UNAVAILABLE
                    12 -> AccountSelection.FIRST_FRAME_TIMEOUT
                    13 -> AccountSelection.INPUT_ACK_TIMEOUT
                    else -> AccountSelection.UNKNOWN
                }
                // Progress is read again under the lock because it may have advanced since
                // pendingStep was computed. The step that fails is the one now pending, stamped
                // with the time taken on entry.
                synchronized(timeline) {
                    val progress = timeline.progress ?: return
                    val step = if (!progress.finished) progress.steps.getOrNull(progress.index + 1) else null
                    if (step == null) return
                    timeline.update(progress.advance(step, StageStatus.FAILED, elapsedRealtime, failure))
                }
            }
        }

        fun dispatchFrameEvent(
            remoteSession: RemoteSession,
            streamId: KeyInitContinuation,
        ) {
            val timestamp = SystemClock.elapsedRealtime()
            // Any failure while failing the stage is swallowed, so the caller is never
            // interrupted.
            runCatching {
                remoteSession.errorHandler.failStage(
                    timestamp = timestamp,
                    reason = streamId,
                )
            }
        }
    }
}
