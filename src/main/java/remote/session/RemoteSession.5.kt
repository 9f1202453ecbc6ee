package remote.session

import android.content.Context
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import desktop.CommandQueue
import desktop.DesktopSession
import app.session.MediaProfileV2
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import lan.ControllerLanSession
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Each connect call captures the generation value, and callbacks carrying an older value are
 * ignored. This lets late events from a replaced peer connection fall through harmlessly.
 */
class RemoteSession(context: Context, private val clientId: String) {
    private val appContext = context.applicationContext
    private val config = HostRepository()
    private val viewStateStore = MutableStateFlow(RemoteMediaState())
    private val generation = AtomicInteger()
    private val commandQueue = CommandQueue()
    private val stateLock = Any()

    @Volatile private var active = false
    private var lanSession: ControllerLanSession? = null
    private var captureSource: RemoteCaptureSource? = null
    private var videoTrack: VideoTrack? = null
    private var peerConnection: PeerConnection? = null
    private var controlChannel: DataChannel? = null
    private var desktopSession: DesktopSession? = null
    private var streamId: String? = null

    /**
     * A CompletableDeferred completes only once, so connect replaces all three before each
     * attempt. Otherwise a result from an earlier attempt would satisfy the new wait.
     */
    private var answerDeferred = CompletableDeferred<Unit>()
    private var iceGatheringDone = CompletableDeferred<Unit>()
    private var iceReady = CompletableDeferred<Unit>()

    suspend fun sendFrame(channel: DataChannel, data: JsonObject) {
        val payload = data.toString().toByteArray(Charsets.UTF_8)
        // The limit applies to the UTF-8 encoded bytes, and it is checked before any waiting. For
        // example, 65,537 bytes fails here even when the channel is open.
        require(payload.size <= 64 * 1024) { "\u516c\u7f51\u56fe\u7247\u5e27\u8d85\u8fc7 64 KiB" }
        // This polls every 100 ms while the channel is CONNECTING. After 10 s, withTimeout throws
        // a TimeoutCancellationException.
        withTimeout(10_000) {
            while (channel.state() == DataChannel.State.CONNECTING) {
                delay(100)
            }
        }
        // Any state other than OPEN after the wait fails, including CLOSING or CLOSED.
        require(channel.state() == DataChannel.State.OPEN) {
            "\u516c\u7f51\u56fe\u7247\u901a\u9053\u5df2\u65ad\u5f00"
        }
        // send returns false when the buffer is not queued. The false flag sends a text frame
        // rather than binary.
        if (!channel.send(DataChannel.Buffer(ByteBuffer.wrap(payload), false))) {
            throw IllegalArgumentException("\u516c\u7f51\u56fe\u7247\u5e27\u53d1\u9001\u5931\u8d25")
        }
    }

    /**
     * Unlike sendFrame, this never waits for CONNECTING, so it fails immediately unless the
     * channel is already OPEN.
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

    suspend fun startStream(p: RemoteMediaProfile) {
        val l = synchronized(stateLock) { desktopSession } ?: error("Required value was null.")
        val c = l.activeHandle() ?: error("Required value was null.")
        // The token is the generation value at call time, so the media start can be matched to the
        // session that issued it.
        val token = generation.get().toLong()
        commandQueue.execute {
            l.startMedia(c, p, token)
        }
    }

    suspend fun startRemoteStream(p: MediaProfileV2) {
        val l = synchronized(stateLock) { desktopSession } ?: error("Required value was null.")
        val c = l.activeHandle() ?: error("Required value was null.")
        val token = generation.get().toLong()
        commandQueue.execute {
            l.startMedia(c, p, token)
        }
    }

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
        ) { commandId ->
            sendControl(
                buildJsonObject {
                    put(
                        "type",
                        "signaling.relay",
                    )
                    // The command id is reused as the relay requestId so the reply can be matched
                    // to this command.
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

    suspend fun connect(
        session: ControllerLanSession,
        source: RemoteCaptureSource,
        profile: RemoteMediaProfile,
    ) {
        // The capability is checked before any session state is changed.
        require(session.grantedCapabilities.contains("visual.view")) { "\u4f1a\u8bdd\u6ca1\u6709\u753b\u9762\u6743\u9650" }
        setStatus("\u6b63\u5728\u8fde\u63a5", null)
        streamId = newClientId()
        active = true
        lanSession = session
        captureSource = source
        viewStateStore.value = RemoteMediaState(source = source, transport = "lan", status = "CONNECTING")
        iceGatheringDone = CompletableDeferred()
        iceReady = CompletableDeferred()
        answerDeferred = CompletableDeferred()
        val currentGeneration = generation.get()
        val factory = WebRtcFactoryProvider.getFactories(appContext).peerConnectionFactory
        val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                if (generation.get() != currentGeneration) return
                // Only the first result counts. Once CONNECTED has completed iceReady, a later
                // DISCONNECTED or FAILED has no effect on it.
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
        // The configuration lists no ICE servers. The 8 s gathering timeout below caps the wait
        // whatever the gathering policy reports.
        val peer = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }, observer) ?: throw IllegalArgumentException("\u65e0\u6cd5\u521b\u5efaWebRTC\u8fde\u63a5")
        peerConnection = peer
        // The channel is created before the offer so that it is negotiated in the same SDP.
        val channel = peer.createDataChannel("arc-control", DataChannel.Init().apply { ordered = true })
        controlChannel = channel
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onStateChange() {
                // This ignores state changes from a channel that a later connect has replaced.
                if (controlChannel !== channel) return
                if (channel.state() == DataChannel.State.OPEN) {
                    viewStateStore.update { state ->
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
            override fun onMessage(buffer: DataChannel.Buffer) = Unit
        })
        // The offer carries twelve receive-only video sections. The host's answer selects among
        // them through mediaMids and activeMediaMid.
        repeat(12) {
            peer.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
            )
        }
        try {
            val offer = peer.createOfferAwait()
            peer.setLocalDescriptionAwait(offer)
            // This covers gathering that was already COMPLETE without a later change event
            // reaching the observer.
            if (peer.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
                iceGatheringDone.complete(Unit)
            }
            // The offer is sent with whatever candidates were gathered, even if gathering times out.
            runCatching { withTimeout(8_000) { iceGatheringDone.await() } }
            val localDescription = peer.localDescription
                ?: throw IllegalArgumentException("Controller\u6ca1\u6709\u751f\u6210WebRTC Offer")
            markReached(ConnectionStage.CONTROLLER_OFFER_ICE_READY)
            val response = config.postOffer(
                session = session,
                streamId = streamId,
                controllerId = clientId,
                sourceId = source.id,
                offerSdp = localDescription.description,
                profile = profile,
            )
            markReached(ConnectionStage.HOST_ANSWER_ARRIVED)
            peer.setRemoteDescriptionAwait(SessionDescription(SessionDescription.Type.ANSWER, response.answer.sdp))
            val track = bindFreshTracks(peer, response.frameBinding, response.mediaMids, response.activeMediaMid, currentGeneration, true)
            // ICE must connect within 8 s after the answer is applied. FAILED, DISCONNECTED or
            // CLOSED ends the wait early with an error.
            withTimeout(8_000) { iceReady.await() }
            awaitFirstFrame(track)
            // The awaits above can suspend for seconds. This rejects the result if another connect
            // or a teardown changed the session meanwhile.
            require(currentGeneration == generation.get() && peerConnection === peer && lanSession === session && captureSource?.id == source.id) {
                "\u5c40\u57df\u7f51\u9996\u5e27\u5df2\u5931\u6548"
            }
            videoTrack = track
            attachTrack(track, currentGeneration, source.id)
            viewStateStore.value = viewStateStore.value.copy(
                source = source,
                status = if (viewStateStore.value.controlReady) "VIDEO + CONTROL" else "VIDEO CONNECTED",
                videoTrack = track,
                decodedFirstFrame = true,
            )
            markReached(ConnectionStage.FIRST_DECODED_FRAME)
        } catch (e: Throwable) {
            // A withTimeout expiry is also a CancellationException, so ICE or first-frame timeouts
            // are reported as CANCELLED. Other errors pass a null code. The exception is always
            // rethrown.
            reportSourceFailure(if (e is CancellationException) RemoteSourceErrorCode.CANCELLED else null)
            setStatus("\u8fde\u63a5\u5931\u8d25", e.message ?: "WebRTC\u534f\u5546\u5931\u8d25")
            throw e
        }
    }
}
