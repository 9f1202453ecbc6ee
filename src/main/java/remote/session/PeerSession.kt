package remote.session

import android.content.Context
import android.os.SystemClock
import app.session.LockGuard
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteLanSourceSwitchPrepareResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack
import lan.ControllerLanSession

class PeerSession(
    private val lanClient: LanSignalingClient,
    private val json: Json,
    private val onEvent: (Any?) -> Unit,
    private val context: Context,
    private val clientId: String,
) {
    private val stateFlow = MutableStateFlow(PeerSessionState())
    private val handlers = ConcurrentHashMap<String, CompletableDeferred<HostEnvelope<HostResponse>>>()
    private val channelsById = ConcurrentHashMap<String, DataChannel>()
    private val listeners = ConcurrentHashMap<String, DataChannel.Observer>()
    private val cache = ConcurrentHashMap<String, Any?>()
    private val callbacks = ConcurrentHashMap<String, HostCallback>()
    private val listenerMap = ConcurrentHashMap<String, ErrorListener>()
    private val answers = ConcurrentHashMap<String, CompletableDeferred<ConnectionResponse>>()
    private val requestCounter = AtomicInteger(0)
    private val ackCounter = AtomicInteger(0)
    private val retryCounter = AtomicInteger(0)
    private val generation = AtomicInteger(0)
    @Volatile private var running = false
    @Volatile private var activeGrant: ApprovedState? = null
    private var peerConnection: PeerConnection? = null
    private var controlChannel: DataChannel? = null
    private var videoTrack: VideoTrack? = null
    private var captureSource: RemoteCaptureSource? = null
    private var captureSource2: ControllerLanSession? = null
    private var statsCollector: StreamStatsCollector? = null
    private var framePool: FrameBindingPool? = null
    private var activeMid: String? = null
    private val commandQueue = LockGuard()
    private val clock = Mutex()
    private val freshTracksByMid = linkedMapOf<String, VideoTrack>()
    private val eventTracker = ResultCheck()
    private val errorHandler = SwitchTracker()
    private val flowState: StateFlow<PeerSessionState> = stateFlow.asStateFlow()

    /** Switches the LAN media to [source], committing the host's fresh MID once its first frame arrives. */
    suspend fun switchLanSource(
        request: ControllerLanSession,
        source: RemoteCaptureSource,
        trace: TraceTimeline?,
        startTime: Long,
    ): RemoteLanSourceSwitchPrepareResponse {
        // Only a real source change with a trace is timed; same-source refreshes are never traced.
        val tracePresent = trace != null && source.id != captureSource?.id

        if (tracePresent) {
            errorHandler.startSwitch(
                requireNotNull(trace),
                ChunkRequest.LAN_STABLE,
                startTime,
            )
        }

        try {
            return clock.withLock {
                // Every precondition below throws before any state is touched, so a rejected call
                // needs no cleanup.
                if (stateFlow.value.connectingStep != "lan") {
                    throw IllegalArgumentException("当前不是局域网媒体会话")
                }

                val grant = captureSource2 ?: throw IllegalArgumentException("局域网媒体授权不可用")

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

                // The epoch is read once under the lock and reused for commit, attach, abort and
                // recovery. The reservation instead reads the generation again when it is made.
                val epoch = generation.get()
                val mid = activeMid
                // "lanswitch_" plus the UUID's 32 hex digits with the hyphens removed.
                val requestId = "lanswitch_" + UUID.randomUUID().toString().replace("-", "")

                // Same source: no host round trip and no reservation. Only local state is
                // refreshed, and the reply names the current pool key as the target MID.
                if (source.id == currentSource.id) {
                    if (!stateFlow.value.decodedFirstFrame) {
                        throw IllegalArgumentException("局域网画面首帧尚未到达")
                    }

                    captureSource = source
                    stateFlow.value = stateFlow.value.copy(
                        source = source,
                        videoTrack = activeTrack,
                    )

                    return RemoteLanSourceSwitchPrepareResponse(
                        requestId,
                        mid,
                        clientId,
                        source.id,
                        pool.activeMid(),
                    )
                }

                // A second switch is refused while this flag is still set.
                if (running) {
                    throw IllegalStateException("局域网来源切换仍在执行")
                }

                pool.release()
                running = true

                var releaseAttempted = false
                var prepareSent = false
                var hostRejected = false
                var committed = false
                var prepared: RemoteLanSourceSwitchPrepareResponse? = null
                var reservation: FrameBinding? = null

                try {
                    // Failures here are ignored; the switch goes on regardless.
                    runCatching { releaseKeysForced() }
                    releaseAttempted = true
                    prepareSent = true

                    if (tracePresent) {
                        errorHandler.markStage(SwitchStage.PREPARE_REQUEST_SENT, SystemClock.elapsedRealtime())
                    }

                    val response = lanClient.prepareSourceSwitch(grant, requestId, mid, clientId, source.id)
                    prepared = response

                    if (tracePresent) {
                        errorHandler.markStage(
                            SwitchStage.HOST_PREPARED,
                            SystemClock.elapsedRealtime(),
                            response.hostPrepareMs,
                        )
                    }

                    val reserved = pool.reserve(generation.get(), response.targetMid, requestId)
                    reservation = reserved

                    val nextTrack = freshTracksByMid[response.targetMid]
                        ?: throw IllegalArgumentException("Host返回的局域网 MID 不属于当前 receiver map")

                    // The host is committed only once the new MID's track has produced a frame, so
                    // the visible stream is never switched to a silent track.
                    awaitFirstFrame(nextTrack)

                    if (tracePresent) {
                        errorHandler.markStage(SwitchStage.FIRST_DECODED_FRAME, SystemClock.elapsedRealtime())
                    }

                    commitLanSwitch(
                        grant,
                        epoch,
                        mid,
                        requestId,
                        source.id,
                        "commit",
                        response.hostToken,
                        response.targetMid,
                    )

                    if (tracePresent) {
                        errorHandler.markStage(SwitchStage.FINALIZE_CONFIRMED, SystemClock.elapsedRealtime())
                    }

                    // Set only after the host confirmed the commit; from here on a failure goes to
                    // recovery instead of abort.
                    committed = true
                    pool.commit(reserved)
                    captureSource = source
                    videoTrack = nextTrack
                    attachTrack(nextTrack, epoch, source.id)
                    // Rate sampling restarts so the new track's rate is not computed from the old
                    // track's samples.
                    eventTracker.lastSample = null
                    eventTracker.lastSampleAt = null
                    eventTracker.rate = 0.0
                    stateFlow.value = stateFlow.value.copy(
                        source = source,
                        statusText = if (stateFlow.value.controlConnected) "VIDEO + CONTROL" else "VIDEO CONNECTED",
                        videoTrack = nextTrack,
                        decodedFirstFrame = true,
                    )

                    response
                } catch (error: Throwable) {
                    // Before the host answered, only a known rejection code leaves the host untouched.
                    if (prepared == null) {
                        // Only checked while no prepare response exists; after one, the abort
                        // result decides.
                        hostRejected = error is HostRequestException &&
                            error.code in LanSwitchRejections.safeCodes
                    }

                    // Both flags are set together just before the host call, so once that call is
                    // under way a rollback counts as safe only when the host rejected the switch
                    // with a known code.
                    var rollbackSafe = !releaseAttempted || !prepareSent || hostRejected
                    val preparedResponse = prepared

                    if (preparedResponse != null && !committed) {
                        // The abort runs under NonCancellable so the host is still told to abort
                        // when the caller is cancelled. Its result replaces rollbackSafe.
                        rollbackSafe = withContext(NonCancellable) {
                            abortLanSourceSwitch(grant, epoch, mid, requestId, source, preparedResponse)
                        }

                        val retiring = reservation
                        // The reservation is retired only after a successful abort. If cancel or
                        // retire throws, rollback is treated as unsafe and falls through to
                        // recovery.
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
                        withContext(NonCancellable) {
                            recoverLanMedia(epoch, grant, mid)
                        }
                    }

                    // The original error is rethrown; abort, retire and recovery failures only
                    // change which cleanup path runs.
                    throw error
                } finally {
                    // Cleared on every exit so a failed switch does not block later ones.
                    running = false
                }
            }
        } catch (t: Throwable) {
            // Failures are reported only for traced switches; the exception is rethrown unchanged
            // either way.
            if (tracePresent) {
                reportFailure(t)
            }
            throw t
        }
    }
}
