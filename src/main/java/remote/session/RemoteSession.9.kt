package remote.session

import android.content.Context
import app.account.ClipboardImageProtocol
import app.account.PublicClipboardImageBinding
import app.compare.TimedSession
import app.evlabex.PreparedSession
import app.session.LockGuard
import app.evlabex.EvlaBexController
import app.push.PushRegistration
import app.push.PushToken
import org.webrtc.DataChannel
import com.obdavan.remote.controller.remote.RemoteActionResponse
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Drives a remote session; public-session state lives behind stateLock, and lockGuard serialises
 * source switches and clipboard writes.
 */
internal class RemoteSession(
    private val config: HostRepository,
    private val context: Context,
    private val stateFlow: MutableStateFlow<Disposable>,
) {
    private val channelsById = ConcurrentHashMap<Int, CompletableDeferred<RemoteActionResponse>>()
    private val listeners = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    private val cache = ConcurrentHashMap<Int, CompletableDeferred<Unit>>()
    private val callbacks = ConcurrentHashMap<Int, CompletableDeferred<Unit>>()
    private val listenerMap = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    private val requestCounter = AtomicInteger(1)
    private val ackCounter = AtomicInteger(1)
    private val retryCounter = AtomicInteger(20_000)
    private val generation = AtomicInteger(0)

    private var sessionId: String? = null
    private var activeMid: String? = null
    private var session: PreparedSession? = null
    private var pushRegistration: PushRegistration? = null
    private var pushToken: PushToken? = null
    private var accessSession: AccessSession? = null
    private var channelState: EvlaBexController? = null
    private lateinit var lockGuard: LockGuard
    private lateinit var switchTracker: SourceSwitchTracker
    private var captureSource: RemoteCaptureSource? = null
    private var clipboardChannel: DataChannel? = null

    @Volatile
    private var running: Boolean = false

    @Volatile
    private var activeGrant: WebRtcController? = null
    private var allowedCapabilities: Set<String> = emptySet()
    private var answerDeferred: CompletableDeferred<Unit>? = null
    private var answerReady: CompletableDeferred<Unit>? = null
    private lateinit var stateLock: TimedSession

    suspend fun click(normalizedX: Double, normalizedY: Double, button: String) {
        if (button != "left" && button != "right" && button != "middle") {
            throw IllegalArgumentException("远程鼠标按钮无效")
        }
        // Pointer fields come first, then button and a single click, so a pointer key named
        // "button" or "clickCount" is overwritten here.
        val payload = buildJsonObject { for ((key, value) in pointerPayload(normalizedX, normalizedY)) put(key, value); put("button", button); put("clickCount", 1) }
        sendCommand("pointer", payload, true, false) { localClick(normalizedX, normalizedY, button) }
    }

    suspend fun switchCaptureSource(source: RemoteCaptureSource, switchTarget: SwitchTarget?, requestedAt: Long, reuseEvlaBexId: Boolean): PlanService {
        (synchronized(stateLock) { channelState })?.let { return lockGuard.withLock { sendReorderMessage(it, source, reuseEvlaBexId) } }
        check(!reuseEvlaBexId)
        // A tracked public switch starts only when a target is given and the source really
        // changes.
        val publicSwitch = switchTarget != null && source.id != captureSource?.id
        if (publicSwitch) switchTracker.startSwitch(requireNotNull(switchTarget), ChunkRequest.PUBLIC_STABLE, requestedAt)
        try {
            return lockGuard.withLock { switchNotifier(source, publicSwitch) }
        } catch (e: Throwable) {
            // Cancellation is reported as CANCELLED; every error is rethrown after reporting.
            reportSourceFailure(if (e is CancellationException) AccountSelection.CANCELLED else null)
            if (publicSwitch) reportFailure(e)
            throw e
        }
    }

    suspend fun writeClipboardImage(imageBytes: ByteArray, onProgress: (Long, Long) -> Unit) {
        require(stateFlow.value.mode == "public") { "当前不是公网会话" }
        require(allowedCapabilities.contains("clipboard.write")) { "公网会话没有剪贴板写入权限" }
        require(!running) { "来源切换完成前已暂停剪贴板写入" }
        val source = currentCaptureSource()
        // Controller, peer and epoch are read under one lock so they belong to the same session.
        val snapshot = stateLock.runLocked { channelState?.let { controller -> controller.activePeer()?.let { peer -> Triple(controller, peer, controller.sessionEpoch) } } }
        if (snapshot != null) {
            val (sess, peer, epoch) = snapshot
            // Generation is captured before the locked write so that write gets the value from the
            // moment of the request.
            val currentGeneration = generation.get()
            val requestId = allocateId()
            val transferId = "clipboard_" + UUID.randomUUID().toString().replace("-", "")
            val binding = PublicClipboardImageBinding(requestId, transferId, source.id)
            val transfer = ClipboardImageProtocol.buildTransferFrames(requestId, transferId, source.id, imageBytes)
            lockGuard.withLock { writeViaPublic(imageBytes, currentGeneration, sess, peer, epoch, source, transfer, binding, onProgress) }
            return
        }
        val channel = clipboardChannel ?: throw IllegalArgumentException("公网图片通道尚未连接")
        if (channel.state() != DataChannel.State.OPEN) withTimeout(10_000L) { while (clipboardChannel?.state() != DataChannel.State.OPEN) { delay(100) } }
        require(channel.state() == DataChannel.State.OPEN) { "公网图片通道尚未连接" }
        val requestId = allocateId()
        val transferId = "clipboard_" + UUID.randomUUID().toString().replace("-", "")
        val binding = PublicClipboardImageBinding(requestId, transferId, source.id)
        val transfer = ClipboardImageProtocol.buildTransferFrames(requestId, transferId, source.id, imageBytes)
        val result = CompletableDeferred<JsonObject>()
        // A second pending request with the same id is refused rather than replacing the first
        // waiter.
        if (listenerMap.putIfAbsent(requestId, result) != null) throw IllegalStateException("公网图片请求冲突")
        var ackAccepted = false
        try {
            // Checked inside the try so an empty image still runs the cleanup below.
            require(imageBytes.isNotEmpty()) { "Clipboard image must not be empty." }
            // One second per started 192 KiB of Base64-sized payload plus five seconds, kept between 20 and 60 seconds.
            val timeoutMillis = (((imageBytes.size * 4L + 2L) / 3L + 196607L) / 196608L * 1000L + 5000L).coerceIn(20_000L, 60_000L)
            val reply = withTimeout(timeoutMillis) { sendClipboardTransfer(channel, transfer); result.await() }
            // Set only after a reply arrives, so a cancel notice goes out only for transfers that
            // never got one.
            ackAccepted = true
            ClipboardImageProtocol.parseResult(reply, binding).error?.let { throw IllegalStateException(it) }
        } catch (e: Throwable) {
            // The two-argument remove leaves any other waiter under this id untouched.
            listenerMap.remove(requestId, result)
            if (ackAccepted || channel.state() != DataChannel.State.OPEN) throw e
            // A failed cancel notice must not hide the original error.
            runCatching { sendFrame(channel, ClipboardImageProtocol.buildCancel(binding)) }
            throw e
        }
        listenerMap.remove(requestId, result)
    }

    fun endSession(status: String, reason: String?) {
        val closeAction = { closeSession(status, reason) }
        // The pending timeout and watchdog task are cleared before closing. Locks are taken as
        // stateLock, then watchdog.
        synchronized(stateLock) {
            stateLock.pendingTimeout = null
            val watchdog = stateLock.watchdog
            synchronized(watchdog) { watchdog.pendingTask = null }
            closeAction()
        }
    }

    suspend fun sendText(text: String) {
        // Length counts UTF-16 units, so 1 to 4000 chars.
        if (text.isEmpty() || text.length > 4000) {
            throw IllegalArgumentException("远程输入文字长度无效")
        }
        val payload = buildJsonObject { put("text", text) }
        sendCommand("text", payload, true, false) { localText(text) }
    }

    suspend fun closePublicPeer() {
        val controller = synchronized(stateLock) { channelState }
        if (controller != null) {
            val peer = controller.activePeer()
            if (peer != null) {
                val transport = controller.transport()
                withContext(transport.dispatcher) { transport.closePeer(peer) }
            }
        }
    }

    suspend fun scroll(normalizedX: Double, normalizedY: Double, delta: Int) {
        // Wheel delta is capped at 1200 either way, and the local fallback gets the same capped
        // value.
        val clampedDelta = delta.coerceIn(-1200, 1200)
        val payload = buildJsonObject { for ((key, value) in pointerPayload(normalizedX, normalizedY)) put(key, value); put("delta", clampedDelta) }
        sendCommand("wheel", payload, false, false) { localWheel(normalizedX, normalizedY, clampedDelta) }
    }

    suspend fun disconnect(status: String, reason: String?) {
        // These values are read before the session is ended below.
        val hostSession = session
        val mid = activeMid
        val registration = pushRegistration
        val tokenId = pushToken?.id
        // The controller and id are read in the same lock as endSession, and endSession's own lock
        // on stateLock re-enters it.
        val (controller, currentSessionId) = synchronized(stateLock) {
            val pair = Pair(channelState, sessionId)
            endSession(status, reason)
            pair
        }
        if (controller != null && currentSessionId != null) {
            // NonCancellable lets the remote close finish even if the caller is cancelled.
            withContext(NonCancellable) { controller.closeSession(currentSessionId) }
        }
        if (hostSession != null) {
            // A failed release must not stop the push unregister below.
            runCatching { config.releaseSession(hostSession, mid) }
        }
        if (registration != null && tokenId != null) {
            runCatching { registration.unregister(tokenId) }
        }
    }

    suspend fun drag(startX: Double, startY: Double, endX: Double, endY: Double) {
        val payload = buildJsonObject {
            // Only the sent payload is clamped to 0..1; the local fallback receives the raw
            // coordinates.
            put("startNormalizedX", startX.coerceIn(0.0, 1.0))
            put("startNormalizedY", startY.coerceIn(0.0, 1.0))
            put("endNormalizedX", endX.coerceIn(0.0, 1.0))
            put("endNormalizedY", endY.coerceIn(0.0, 1.0))
        }
        sendCommand("drag", payload, true, false) { localDrag(startX, startY, endX, endY) }
    }

    companion object {
        // Command types sent through the control channel.
        @JvmField
        val controlCommandTypes = setOf("text", "shortcut", "pointer", "drag", "input-method-switch", "input-mode-toggle")

        // Error codes reported by the public session.
        @JvmField
        val publicErrorCodes = setOf(
            "session-expired", "capability-required", "channel-mismatch",
            "workspace-unavailable", "invalid-transfer-request", "transfer-not-found", "transfer-conflict",
            "transfer-too-large", "transfer-failed",
        )
    }
}
