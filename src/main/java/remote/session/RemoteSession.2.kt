package remote.session

import android.content.Context
import android.os.SystemClock
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack
import lan.ControllerLanSession

internal class RemoteSession(
    private val context: Context,
) {
    private val stateFlow = MutableStateFlow(RemoteMediaState())
    private val pendingSourceSwitches = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()
    private val generation = AtomicInteger()
    private var allowedCapabilities: Set<String> = emptySet()
    private val freshTracksByMid = LinkedHashMap<String, VideoTrack>()
    private val frameProbe = FrameProbe()
    private val sourceSwitchTracker = SourceSwitchTracker()

    @Volatile private var activeGrant: EvlaBexGrantLease? = null
    @Volatile private var running = false

    private var peerConnection: PeerConnection? = null
    private var controlChannel: DataChannel? = null
    private var lanSession: ControllerLanSession? = null
    private var captureSource: RemoteCaptureSource? = null
    private var videoTrack: VideoTrack? = null
    private var activeKeys: AccessSession? = null
    private var framePool: FrameBindingPool? = null
    @Volatile  private var active = false

    fun requireLanSession(): ControllerLanSession =
        lanSession ?: throw IllegalArgumentException("没有活动LAN会话")

    suspend fun switchPublicSource(
        source: RemoteCaptureSource,
        acknowledgeFrame: Boolean,
    ): SourceSwitchResult {
        require(stateFlow.value.transport == "public") {
            "当前不是公网会话"
        }
        // Ids must be 1 to 512 characters long.
        require(source.id.length in 1..512) { "公网来源无效" }
        val current = captureSource
        val operationGeneration = this.generation.get()
        val operationPc = this.peerConnection
        val operationDc = this.controlChannel
        val operationPool = this.framePool
        var captureContext: PublicBootstrapRevealContext? = null
        // The initial primary-screen reveal can reuse the already bound active MID instead of a full switch.
        if (operationPc != null && operationDc != null && operationPool != null) {
            // Failures become null here, so the bootstrap shortcut is skipped instead of the call
            // failing.
            val activeMid = runCatching { operationPool.activeMid() }.getOrNull()
            val activeMidTrack = activeMid?.let { freshTracksByMid[it] }
            val operationLease = runCatching { this.requireActive() }.getOrNull()
            if (stateFlow.value.transport == "public" &&
                stateFlow.value.awaitingSourceSelection &&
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
                    pc = operationPc,
                    dc = operationDc,
                    lease = operationLease,
                    pool = operationPool,
                    activeMid = activeMid,
                    track = activeMidTrack,
                )
            }
        }
        // The bootstrap reveal returns without sending a source-switch request to the host.
        captureContext?.let { return activateVideoSource(source, it) }
        // Re-selecting the source that is already shown only refreshes the state.
        if (!stateFlow.value.awaitingSourceSelection && source.id == current?.id) {
            // Re-selecting the current source is only allowed once its first frame has been
            // decoded.
            require(stateFlow.value.decodedFirstFrame) { "公网画面首帧尚未到达" }
            val track = videoTrack ?: throw IllegalArgumentException("公网 active MID 视频轨道不可用")
            captureSource = source
            stateFlow.value = stateFlow.value.copy(
                source = source,
                status = if (stateFlow.value.controlReady) "VIDEO + CONTROL" else "VIDEO CONNECTED",
                videoTrack = track,
                awaitingSourceSelection = false,
            )
            return SourceSwitchResult(
                source.id,
                Instant.now().toString(),
                0.0,
                "fresh-mid-v1",
                framePool?.activeMid(),
                null,
            )
        }
        check(!running) { "公网来源切换仍在执行" }
        val pool = framePool ?: throw IllegalArgumentException("公网 strict fresh-MID 池不可用")
        pool.ensureReady()
        val lease = requireActive()
        val requestId = allocateId()
        val sourceId = source.id
        LeaseValidator.validateLease(lease)
        require(requestId > 0 && LeaseValidator.isValidSourceId(sourceId)) { "invalid-public-source-switch-request" }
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
        // A duplicate id throws before running is set, leaving the existing waiter in place.
        check(pendingSourceSwitches.putIfAbsent(requestId, waiter) == null) { "公网来源切换请求冲突" }
        running = true
        // Progress flags that decide on failure whether the host may still hold a half-applied switch.
        var requestAttempted = false
        var requestSent = false
        var prepareRejected = false
        var commitRejected = false
        var committed = false
        var prepared: SourceSwitchResult? = null
        var binding: FrameBinding? = null
        try {
            // Runs before requestAttempted is set, so a failure here counts as settled.
            releaseKeysForced()
            requestAttempted = true
            if (acknowledgeFrame) {
                sourceSwitchTracker.reportStage(
                    SourceSwitchStage.PREPARE_REQUEST_SENT,
                    SystemClock.elapsedRealtime(),
                )
            }
            sendControl(payload)
            requestSent = true
            // On timeout the request was sent but never answered, so the catch block treats the
            // outcome as unsettled.
            val response = withTimeout(15_000L) { waiter.await() }
            val parsed = LeaseValidator.parsePrepareResponse(response, requestId, lease, source.id)
            parsed.errorCode?.let {
                // Only codes in the definitive set mark the prepare as rejected; any other code
                // leaves the outcome uncertain.
                prepareRejected = SourceSwitchErrorCodes.definitivePrepareErrors.contains(it)
                throw IllegalStateException(it)
            }
            prepared = parsed
            if (acknowledgeFrame) {
                sourceSwitchTracker.reportStage(
                    SourceSwitchStage.HOST_PREPARED,
                    SystemClock.elapsedRealtime(),
                    parsed.hostElapsedMs,
                )
            }
            // The lease is checked again because the session may have changed while waiting for
            // the host.
            val currentLease = requireActive()
            require(
                currentLease.sessionId == lease.sessionId &&
                    currentLease.connectionAttemptId == lease.connectionAttemptId,
            ) { "公网会话在来源切换完成前已经更换" }
            val frameBinding = parsed.frameBinding
                ?: throw IllegalArgumentException("公网来源切换缺少 strict frame binding")
            val mid = parsed.mid ?: throw IllegalArgumentException("公网来源切换缺少 exact MID")
            // Reserves against the current generation, not the one read at the start of the
            // method.
            val reserved = pool.reserve(generation.get(), mid, requestId.toString())
            binding = reserved
            val track = freshTracksByMid[mid]
                ?: throw IllegalArgumentException("Host返回的公网 MID 不属于当前 receiver map")
            // Commit is sent only after the new MID has produced a decoded frame.
            awaitFirstFrame(track)
            if (acknowledgeFrame) {
                sourceSwitchTracker.reportStage(
                    SourceSwitchStage.FIRST_DECODED_FRAME,
                    SystemClock.elapsedRealtime(),
                )
            }
            val finalizeResult = finalizeSourceSwitch(requestId, lease, source.id, "commit", frameBinding, mid)
            finalizeResult.errorCode?.let {
                commitRejected = setOf(
                    "switch-failed",
                    "session-expired",
                    "grant-mismatch",
                    "visual-view-required",
                ).contains(it)
                throw IllegalStateException(it)
            }
            if (acknowledgeFrame) {
                sourceSwitchTracker.reportStage(
                    SourceSwitchStage.FINALIZE_CONFIRMED,
                    SystemClock.elapsedRealtime(),
                )
            }
            // Set before pool.commit, so any later throw skips the rollback and is reported as
            // uncertain.
            committed = true
            pool.commit(reserved)
            captureSource = source
            videoTrack = track
            attachTrack(track, generation.get(), source.id)
            // Clears sampling left over from the previous source.
            frameProbe.lastSample = null
            frameProbe.lastSampleAt = null
            frameProbe.sampleScore = 0.0
            stateFlow.value = stateFlow.value.copy(
                source = source,
                status = if (stateFlow.value.controlReady) "VIDEO + CONTROL" else "VIDEO CONNECTED",
                videoTrack = track,
                decodedFirstFrame = true,
                awaitingSourceSelection = false,
            )
            markReached(ConnectionStage.FIRST_DECODED_FRAME)
            return parsed
        } catch (error: Throwable) {
            // A failure before the request was attempted, before sendControl returned, or on a
            // definitive prepare rejection leaves no half-applied switch on the host.
            var settled = !requestAttempted || !requestSent || prepareRejected
            val preparedResult = prepared
            if (preparedResult != null && !committed) {
                // A definitive commit rejection means the host already ended the switch, so no
                // rollback is sent.
                if (commitRejected) {
                    settled = true
                } else {
                    val frameBinding = requireNotNull(preparedResult.frameBinding)
                    val mid = requireNotNull(preparedResult.mid)
                    // Roll the prepared switch back on the host even if this coroutine is cancelled.
                    settled = withContext(NonCancellable) {
                        finalizeSourceSwitch(requestId, lease, source.id, "rollback", frameBinding, mid)
                            .errorCode == null
                    }
                }
                val reserved = binding
                // The reserved MID is retired only once the host side is settled; otherwise the
                // binding stays as it is.
                if (settled && reserved != null) {
                    runCatching {
                        pool.release(reserved)
                        pool.states[reserved.mid] = FrameBindingState.RETIRED
                        pool.pending = null
                    }.onFailure { settled = false }
                }
            }
            // A failure after committed is set cannot be rolled back, so it is reported as
            // uncertain just like an unconfirmed rollback.
            if (!settled || committed) {
                dispatchRemoteAction("PUBLIC SOURCE SWITCH UNCERTAIN", "来源切换状态无法确认")
            }
            // Cleanup never swallows the error; the original failure is always rethrown.
            throw error
        } finally {
            // Always removes the waiter, so a late response finds no entry for this id.
            pendingSourceSwitches.remove(requestId)
            running = false
        }
    }

}
