package remote.session

import app.account.RemoteLatencyDecision
import app.compare.TimedSession
import android.content.Context
import android.os.SystemClock
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.nio.ByteBuffer
import java.time.Instant
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

class RemoteSession(
    private val context: Context,
    private val config: HostRepository,
    private val messageCodec: D5.c_2,
    private val requestSender: suspend (RemotePublicSignalingRequest) -> RemotePublicSignalingResponse
) {
    companion object {
        private val inputActions = setOf(
            "text",
            "shortcut",
            "pointer",
            "drag",
            "input-method-switch",
            "input-mode-toggle"
        )
        private val fileOperations = setOf(
            "list",
            "upload.create",
            "upload.chunk",
            "download.chunk"
        )
    }

    private val stateLock = TimedSession("remote-session")
    private val stateFlow = MutableStateFlow(RemoteMediaState())
    private val pendingCalls = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    private val handlers = ConcurrentHashMap<Int, Long>()
    private val channelsById = ConcurrentHashMap<Int, DataChannel>()
    private val listeners = ConcurrentHashMap<DataChannel, DataChannel.Observer>()
    private val cache = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    private val callbacks = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()
    private val listenerMap = ConcurrentHashMap<String, FileTransferListener>()
    private val answers =
        ConcurrentHashMap<Int, CompletableDeferred<RemotePublicAnswerResponse>>()
    private val requestCounter = AtomicInteger(1)
    private val ackCounter = AtomicInteger(10_000)
    private val retryCounter = AtomicInteger(300_000)
    private val generation = AtomicInteger(0)
    private var allowedCapabilities: Set<String> = emptySet()
    @Volatile private var activeGrant: EvlaBexGrantLease? = null
    private val clock = Mutex()

    @Volatile private var running = false
    private var peerConnection: PeerConnection? = null
    private var controlChannel: DataChannel? = null
    private var videoTrack: VideoTrack? = null
    private var mediaJob: Job? = null
    private var secondaryJob: Job? = null
    private var answerState: CompletableDeferred<RemotePublicAnswerResponse?>? = null
    private var answerReady: CompletableDeferred<Boolean?>? = null
    private val freshTracksByMid = LinkedHashMap<String, VideoTrack>()
    private val eventTracker = InstantFormatHolder()
    private var inputSink: TapRouteTracker? = null
    private var captureSource: RemoteCaptureSource? = null
    private var framePool: FrameBindingPool? = null
    private var accessSession: AccessSession? = null
    @Volatile private var channelConfig: RemoteLatencyDecision? = null
    private var ackState: CompletableDeferred<Boolean>? = null
    private var cancelSignal: CompletableDeferred<Nothing?>? = null
    @Volatile private var active = false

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
    suspend fun finalizeSourceSwitch(
        requestId: Int,
        lease: EvlaBexGrantLease,
        sourceId: String,
        action: String,
        frameBinding: String,
        mediaMid: String
    ): SourceSwitchFinalizeResult {
        RemoteIdentityContract.requireValid(lease)
        // Every argument is checked before anything is registered or sent. The frame binding must
        // be exactly "fresh-mid-v1", the same value sent as requiredFrameBinding.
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
        val attempts = 2
        var lastError: Throwable? = null
        // Only a timeout is retried. Validation, send and parse failures leave the loop at once,
        // so the same payload is sent at most twice, for up to 30 s in total.
        repeat(attempts) {
            val response = CompletableDeferred<JsonObject>()
            // A second finalize for the same requestId while one is still waiting fails here
            // instead of sharing or replacing the first caller's deferred.
            if (cache.putIfAbsent(requestId, response) != null) {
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
                // The two-argument remove only drops the entry if it still maps to this attempt's
                // deferred, so a newer registration under the same id is left alone.
                cache.remove(requestId, response)
            }
        }
        // This is reached only after both attempts timed out, so lastError is set and the last
        // timeout is rethrown.
        throw requireNotNull(lastError)
    }

    private fun requireActive(): EvlaBexGrantLease =
        activeGrant?.also { RemoteIdentityContract.requireValid(it) }
            ?: throw IllegalArgumentException("公网会话授权不可用")

    private fun currentCaptureSource(): RemoteCaptureSource =
        captureSource ?: throw IllegalArgumentException("没有选择远程窗口")

    private suspend fun activateVideoSource(
        source: RemoteCaptureSource,
        reveal: VideoSourceReveal
    ): SourceSwitchResult {
        // The wait comes before the checks, so the checks test the state as it is after the first
        // frame has arrived.
        awaitFirstFrame(reveal.activeTrack)
        val grant = requireActive()
        // Each object captured in the reveal must still be the current one, by identity and by
        // generation. Any connection, channel, grant, pool or track change during the wait rejects
        // the reveal.
        require(
            reveal.generation == generation.get() &&
            peerConnection === reveal.peer &&
            reveal.peer.connectionState() == PeerConnection.PeerConnectionState.CONNECTED &&
            controlChannel === reveal.channel &&
            reveal.channel.state() == DataChannel.State.OPEN &&
            activeGrant === reveal.lease &&
            grant == reveal.lease &&
            captureSource?.id == source.id &&
            stateFlow.value.awaitingSourceSelection &&
            allowedCapabilities.contains("visual.view") &&
            framePool === reveal.pool &&
            reveal.pool.generation == reveal.generation &&
            reveal.pool.currentMid() == reveal.activeMediaMid &&
            freshTracksByMid[reveal.activeMediaMid] === reveal.activeTrack &&
            videoTrack === reveal.activeTrack
        ) { "公网初始桌面画面已经失效" }
        captureSource = source
        videoTrack = reveal.activeTrack
        attachTrack(reveal.activeTrack, reveal.generation, source.id)
        // Latency tracking is cleared, so the result reports 0.0 ms for this first activation.
        eventTracker.startedAt = null
        eventTracker.sourceId = null
        eventTracker.latencyMs = 0.0
        stateFlow.value = stateFlow.value.copy(
            captureSource = source,
            status = if (stateFlow.value.controlReady) "VIDEO + CONTROL"
            else "VIDEO CONNECTED",
            videoTrack = reveal.activeTrack,
            hasVideo = true,
            awaitingSourceSelection = true
        )
        markReached(this, ConnectionStage.FIRST_DECODED_FRAME)
        return SourceSwitchResult(
            source.id,
            Instant.now().toString(),
            0.0,
            "fresh-mid-v1",
            reveal.activeMediaMid,
            null
        )
    }

    private suspend fun sendInput(
        kind: String,
        body: JsonObject,
        expectAck: Boolean,
        allowMediaPause: Boolean,
        fallback: suspend () -> Unit
    ): JsonObject {
        // A routed input target takes the event instead of the control channel.
        val route = stateLock.runLocked { inputSink?.route() }
        if (route != null) {
            val (relay, target, current) = route
            val request = buildJsonObject {
                put("kind", kind)
                put(
                    "body",
                    JsonObject(
                        body + mapOf(
                            "sourceId" to JsonPrimitive(current.sourceId),
                            "sourceEpoch" to JsonPrimitive(current.sourceEpoch)
                        )
                    )
                )
            }
            // Routed input skips the running check and the control channel. Because the map plus
            // lets the right side win, sourceId and sourceEpoch from the route replace any keys of
            // the same name in body.
            if (!relay.inputChannel().handlePointerEvent(target, request)) {
                throw RemoteInputException("输入未提交")
            }
            return buildJsonObject { put("ok", true) }
        }
        // While running is set, input goes through only for callers that pass allowMediaPause.
        check(!running || allowMediaPause) { "来源切换完成前已暂停远程输入" }
        val channel = controlChannel
        if (channel == null || channel.state() != DataChannel.State.OPEN) {
            // Without an open channel, the fallback is used only when the transport is not
            // "public".
            check(stateFlow.value.transport != "public") { "公网实时输入通道尚未连接" }
            fallback()
            return buildJsonObject { put("ok", true) }
        }
        // Counter values below 1 are sent as 1, so the id is always positive.
        val requestId = requestCounter.getAndIncrement().let { if (it < 1) 1 else it }
        val protect = channelConfig?.features?.contains("protect-control-channel") == true
        // Unacknowledged pointer moves are dropped, yet still reported ok, once the channel has
        // more than 16 384 bytes queued with protect-control-channel, or more than 65 536 bytes
        // without it.
        if (!expectAck && kind == "pointer-move") {
            if (channel.bufferedAmount() > if (protect) 16_384L else 65_536L) {
                return buildJsonObject { put("ok", true) }
            }
        }
        val request = buildJsonObject {
            put("requestId", requestId)
            put("sourceId", currentCaptureSource().id)
            put("kind", kind)
            put("body", body)
            put("expectAck", expectAck)
        }
        // Fire-and-forget sends register nothing, so there is no entry to clean up if the send
        // fails.
        if (!expectAck) {
            require(channel.send(DataChannel.Buffer(ByteBuffer.wrap(request.toString().toByteArray()), false))) {
                "低延迟输入发送失败"
            }
            return buildJsonObject { put("ok", true) }
        }
        val deferred = CompletableDeferred<JsonObject>()
        // The deferred and the send time in nanoseconds are stored before sending, so a reply that
        // arrives at once still finds its entry.
        pendingCalls[requestId] = deferred
        handlers[requestId] = SystemClock.elapsedRealtimeNanos()
        // The message lambda runs only when the send fails, and it removes both entries before the
        // exception is thrown.
        check(channel.send(DataChannel.Buffer(ByteBuffer.wrap(request.toString().toByteArray()), false))) {
            pendingCalls.remove(requestId)
            handlers.remove(requestId)
            "低延迟输入发送失败"
        }
        // The finally block removes both entries on a reply, on the 3 s timeout and on
        // cancellation.
        return try {
            withTimeout(3_000) { deferred.await() }.also {
                // The first-input-ack stage is marked only for kinds in inputActions.
                if (kind in inputActions) markReached(this, ConnectionStage.FIRST_INPUT_ACK)
            }
        } finally {
            pendingCalls.remove(requestId)
            handlers.remove(requestId)
        }
    }

}
