package remote.session

import android.app.Application
import android.content.Context
import android.os.SystemClock
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import controller.ControllerLink
import controller.ControllerState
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
import app.session.RecordStore
import transport.PublicLink
import app.evlabex.EvlaBexController
import transport.ResultCheck
import transport.StageRelay
import app.session.StageTracker
import java.nio.ByteBuffer
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

class RemoteSession(
    context: Application,
    private val remote: HostRepository,
    commandFactory: JsonStore,
    messageFactory: Function1<Any?, Unit>,
    private val requestSender: (UnifiedHostRequest) -> Unit,
) {
    /**
     * Unknown keys in incoming messages are ignored instead of failing decoding.
     */
    private val messageCodec: Json = Json { ignoreUnknownKeys = true }
    private val context: Context = context.applicationContext
    private val viewStateStore = MutableStateFlow(RemoteViewState())

    private val pendingCalls = ConcurrentHashMap<Int, CompletableDeferred<Any?>>()
    private val handlers = ConcurrentHashMap<Int, suspend (String, JsonObject) -> Unit>()
    private val channelsById = ConcurrentHashMap<Int, DataChannel>()
    // Pending public grant renewals, keyed by request id.
    private val listeners = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    private val cache = ConcurrentHashMap<Int, Int>()
    private val callbacks = ConcurrentHashMap<Int, suspend (JsonObject) -> Unit>()
    private val listenerMap = ConcurrentHashMap<Int, PlatformController>()
    // Pending public transfer responses, keyed by request id.
    private val answers = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    private val requestCounter = AtomicInteger(1)
    private val ackCounter = AtomicInteger(1)
    private val retryCounter = AtomicInteger(1)
    private val generation = AtomicInteger(0)
    private var clientId = newClientId()
    private val activeMid = "primary"
    var allowedCapabilities: Set<String> = emptySet()
    private val eventTracker = ResultCheck(1)
    private val commandQueue = Mutex()
    private var freshTracksByMid = LinkedHashMap<String, FreshPeerTrack>()
    private var pendingSource = CompletableDeferred<Any?>()
    private var ackState = CompletableDeferred<Any?>()
    private var answerDeferred = CompletableDeferred<Any?>()
    private var cancelSignal = CompletableDeferred<Any?>()
    private var answerReady = CompletableDeferred<Any?>()
    private val registry = SessionRegistry()
    private val inputSink = TapRouteTracker(commandFactory)

    private val eventBus = StageTracker().also { it.baseMs = -1L }

    private val clock = RecordStore(eventBus)

    private val stageRelay = StageRelay(::markStageReached)

    private val errorHandler = SourceSwitchTracker(messageFactory)
    /**
     * With SupervisorJob, one failing child coroutine does not cancel the others in this scope.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val viewState: StateFlow<RemoteViewState> = viewStateStore.asStateFlow()

    private var key: String? = null
    private var leaseJob: Job? = null
    private var controllerLink: ControllerLink? = null
    @Volatile
    private var activeGrant: ApprovedState? = null
    @Volatile
    private var running: Boolean = false
    private var mediaJob: Job? = null
    private var answerState: Job? = null
    private var captureSource: RemoteCaptureSource? = null
    private var videoTrack: VideoTrack? = null
    private var activeVideoTrack: VideoTrack? = null
    private var accessSession: AccessSession? = null
    private var framePool: PlanTier? = null

    @Volatile
    private var active: Boolean = false
    private var dataState: Job? = null
    @Volatile
    private var clientState: RemoteLatencySample? = null
    @Volatile
    private var channelConfig: RemoteLatencyDecision? = null
    private var peerConnection: PeerConnection? = null
    private var controlChannel: DataChannel? = null
    private var clipboardChannel: DataChannel? = null
    private var transferChannel: DataChannel? = null
    private var sessionCoordinator: SessionCoordinator? = null
    private var session: ControllerState? = null
    private var startController: EvlaBexController? = null

    private fun newClientId(): String =
        "android_" + UUID.randomUUID().toString().replace("-", "").take(32)

    fun pointerPosition(x: Double, y: Double): JsonObject = buildJsonObject {
        // Coordinates are clamped to 0..1, for example 1.3 becomes 1.0 and -0.2 becomes 0.0.
        put("normalizedX", x.coerceIn(0.0, 1.0))
        put("normalizedY", y.coerceIn(0.0, 1.0))
    }

    // Records a reached connect stage on the active trace; failures are ignored.
    fun markStageReached(stage: ConnectStage) {
        // The time is read before taking the lock, so waiting for the lock does not shift the
        // stage time.
        val now = SystemClock.elapsedRealtime()
        runCatching {
            synchronized(inputSink) {
                val record = inputSink.current ?: return@synchronized
                // Only the first time a stage is reached is kept; finished traces are never
                // changed.
                if (!record.finished && !record.has(stage)) {
                    inputSink.update(record.with(stage, StageState.REACHED, now, null))
                }
            }
        }
    }

    fun blockIfCancelled(generation: Int) {
        if (this.generation.get() != generation) {
            // On the JVM this is the coroutine cancellation type, so callers see the transfer as
            // cancelled rather than failed.
            throw CancellationException("文件传输所属连接已结束")
        }
    }

    suspend fun renewLease(grant: ApprovedState) {
        val requestId = allocateId()
        val pending = CompletableDeferred<JsonObject>()
        // A request id already waiting is rejected rather than overwriting its deferred.
        if (listeners.putIfAbsent(requestId, pending) != null) {
            throw IllegalStateException("公网授权续租请求冲突")
        }
        try {
            sendControl(LeaseMessages.renewRequest(requestId, grant))
            val response = withTimeout(8000L) { pending.await() }
            val renewal = LeaseMessages.parseRenewal(response, requestId, grant)
            if (renewal.error != null) {
                throw IllegalStateException(renewal.error)
            }
            val renewed = renewal.grant ?: throw IllegalArgumentException("公网授权续租响应无效")
            // A grant replaced in the meantime is left untouched.
            if (activeGrant === grant) {
                activeGrant = renewed
                viewStateStore.value = viewStateStore.value.copy(grantExpiresAt = renewed.grantExpiresAt)
            }
        } finally {
            listeners.remove(requestId)
        }
    }

    // Sends a public transfer request over the public session link when one is bound,
    // otherwise over the transfer DataChannel, and validates the response envelope.
    suspend fun requestPublicTransfer(operation: String, payload: JsonObject): JsonObject {
        coroutineContext.ensureActive()
        // A generation carried in the coroutine context ties this request to the connection that
        // started the transfer; without one, the current connection generation is used.
        val transferGeneration = coroutineContext[TransferGeneration.Key]?.generation ?: generation.get()
        blockIfCancelled(transferGeneration)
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
        // Locking on clock keeps startController, its link and key consistent while the route is
        // picked; with no public controller the transfer DataChannel is used.
        val publicRoute = synchronized(clock) {
            val controller = startController
            if (controller == null) {
                null
            } else {
                val link = controller.currentLink() ?: throw IllegalStateException("连接已中断，请重试")
                // A bound link must belong to the peer in key and be open, otherwise the request
                // fails instead of falling back to the DataChannel.
                check(key == link.peer.id && PublicLink.isOpen(link))
                controller to link
            }
        }
        val response: JsonObject
        if (publicRoute == null) {
            requireActive()
            val channel = transferChannel ?: throw IllegalArgumentException("公网文件通道尚未连接")
            if (channel.state() != DataChannel.State.OPEN) {
                withTimeout(10000L) {
                    while (transferChannel?.state() != DataChannel.State.OPEN) {
                        delay(50L)
                    }
                }
            }
            blockIfCancelled(transferGeneration)
            // The wait above polls the field, so the channel may have been replaced meanwhile;
            // sending on the captured one is refused unless it is still the current, open channel.
            if (channel !== transferChannel || channel.state() != DataChannel.State.OPEN) {
                throw IllegalArgumentException("公网文件通道尚未连接")
            }
            val bytes = request.toString().toByteArray(Charsets.UTF_8)
            // The limit applies to the UTF-8 encoded size, so multi-byte text reaches it with
            // fewer characters.
            if (bytes.size > 65536) {
                throw IllegalArgumentException("公网文件请求超过 64 KiB")
            }
            val pending = CompletableDeferred<JsonObject>()
            // The pending response is registered before sending so a fast reply finds it; the
            // finally below removes it on every exit, including timeout and cancellation.
            if (answers.putIfAbsent(requestId, pending) != null) {
                throw IllegalStateException("公网文件请求冲突")
            }
            response = try {
                withTimeout(10000L) {
                    // Sending waits up to 10 s for the channel buffer to drain, checking for a
                    // finished connection every 50 ms.
                    while (channel.bufferedAmount() > 0L) {
                        blockIfCancelled(transferGeneration)
                        delay(50L)
                    }
                }
                blockIfCancelled(transferGeneration)
                // The false flag sends a text message; send returning false fails the request.
                if (!channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))) {
                    throw IllegalArgumentException("公网文件请求发送失败")
                }
                withTimeout(20000L) { pending.await() }
            } finally {
                answers.remove(requestId)
            }
        } else {
            val (controller, link) = publicRoute
            response = controller.requests().send(link, "transfer", request, null)
            blockIfCancelled(transferGeneration)
            // The public route is checked again after the send; if the controller or link changed
            // or closed meanwhile, the response is discarded by the failing check.
            val stillBound = synchronized(clock) {
                startController === controller && controller.currentLink() === link && PublicLink.isOpen(link)
            }
            check(stillBound)
        }
        blockIfCancelled(transferGeneration)
        val envelopeKeys = setOf("type", "schemaVersion", "requestId", "operation", "ok")
        // The response must echo the request type, schema version 1, this request id and the same
        // operation, so a reply to another request is never accepted.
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
            // Error responses must carry exactly the envelope keys plus errorCode, and the code
            // must be a known one; it then becomes the exception message.
            if (response.keys != envelopeKeys + "errorCode") {
                throw IllegalArgumentException("公网文件错误响应结构无效")
            }
            val errorCode = response["errorCode"]?.jsonPrimitive?.contentOrNull
            if (errorCode !in publicTransferErrorCodes) {
                throw IllegalArgumentException("公网文件错误码无效")
            }
            throw IllegalStateException(errorCode)
        }
        // Success responses must carry exactly the envelope keys plus result; a result that is not
        // a JSON object throws on conversion.
        if (response.keys != envelopeKeys + "result") {
            throw IllegalArgumentException("公网文件成功响应结构无效")
        }
        val result = response["result"] ?: throw IllegalStateException("公网文件响应内容无效")
        return result.jsonObject
    }

    companion object {
        val inputActionTypes: Set<String> = setOf(
            "text", "shortcut", "pointer", "drag", "input-method-switch", "input-mode-toggle",
        )
        val publicTransferOperations: Set<String> = setOf(
            "list", "upload.create", "upload.chunk", "download.chunk",
        )
        val publicTransferErrorCodes: Set<String> = setOf(
            "session-expired", "capability-required", "channel-mismatch", "workspace-unavailable",
            "invalid-transfer-request", "transfer-not-found", "transfer-conflict", "transfer-too-large",
            "transfer-failed",
        )
    }
}
