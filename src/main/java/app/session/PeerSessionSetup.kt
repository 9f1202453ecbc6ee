/*
 * Builds the WebRTC peer connection for a new remote session and returns the local offer SDP as
 * text. invoke validates the permit and resets the controller's per-session state. It then either
 * reuses a reclaimed standby peer after reconfiguring it, or creates a new peer with its own ICE
 * transport owner and an ordered control data channel. finishSdp checks the offer's shape,
 * rewrites receiver offers, and sets the result as the local description. Both methods recheck
 * controller.isCurrent(permit) after steps that suspend or reclaim, and throw
 * "kernel-stale-session" when another session has taken over, so callers must treat that exception
 * as a superseded attempt.
 */
package app.session

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionDependencies
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import java.util.regex.Pattern

/**
 * Holds the inputs of one setup attempt. isReceiver selects a video-receive session, otherwise a
 * data-only session; onConnected receives a polite flag and onReady fires only when a standby peer
 * is reused.
 */
class PeerSessionSetup(
    private val controller: RemoteSessionController,
    private val permit: Permit,
    private val isReceiver: Boolean,
    private val iceServers: List<PeerConnection.IceServer>,
    private val forceIceRestart: Boolean,
    private val onConnected: (polite: Boolean?) -> Unit,
    private val onReady: () -> Unit,
) {
    /**
     * Must run only while the controller has no session or peer bound, otherwise check throws
     * IllegalStateException before any state changes; returns the SDP string produced by
     * finishSdp.
     */
    suspend operator fun invoke(scope: CoroutineScope): String {
        val controller = this.controller
        val permit = this.permit
        check(
            controller.currentSession == null &&
                controller.peerConnection == null &&
                Permit.isValid(permit) &&
                "visual.view" in permit.capabilities,
        )
        val label = permit.label
        // Regex.matches requires the whole label to be "attempt_" plus exactly 64 lowercase hex
        // characters, so uppercase hex or any extra text fails the check.
        check(Regex("attempt_[0-9a-f]{64}").matches(label)) {
            "kernel-media-binding"
        }
        controller.lastOperatorInputAt = null
        // Drain any input still queued from an earlier session.
        while (controller.inputEvents.tryReceive().isSuccess) {
        }
        controller.frameGate.bind(1L, permit.grantId)
        // Receivers clear the frame and start holding frames inside the sink's lock, so a reader
        // sees all three changes together; senders resume the monitor instead.
        if (isReceiver) {
            val videoSink = controller.performanceMonitor
            synchronized(videoSink.lock) {
                videoSink.clearFrame()
                videoSink.frame = null
                videoSink.holdFrames = true
            }
        } else {
            controller.performanceMonitor.resume()
        }
        // From here the permit is the controller's current session; terminalMode is true only for
        // non-receiver sessions.
        controller.currentSession = permit
        controller.terminalMode = !isReceiver
        // Cancels the previous disconnect notice and screen-share jobs and resets retries, so
        // leftovers from an earlier session cannot act on this one.
        controller.disconnectNoticeJob?.cancel()
        controller.disconnectNoticeJob = null
        val sampleJob = controller.sampleJob
        // The video source is reset to UNKNOWN both in the sample job and in stateFlow, so
        // observers and the job agree.
        sampleJob.selection = VideoSourceSelection.UNKNOWN
        sampleJob.sourceName = null
        sampleJob.sourceSize = null
        controller.stateFlow.value = VideoSourceSelection.UNKNOWN
        controller.screenShareJob?.cancel()
        controller.screenShareJob = null
        controller.retryCount = 0
        controller.overlayController.update(
            StatusMapper.hasControlPermission(
                permit.capabilities,
                controller.terminalMode,
            ),
        )
        controller.publishCapabilities()
        // The permit gate gets the new permit with request, reply and failure cleared, so no
        // result from an earlier permit carries over.
        val focus = controller.permitGate
        focus.permit = permit
        focus.lastRequest = null
        focus.lastReply = null
        focus.lastFailure = null
        controller.sessionState.value = KernelRtcState(generation = permit.binding.generation)
        // elapsedRealtime is monotonic time since boot, so RetryDelay measures from a start point
        // that wall-clock changes cannot move.
        controller.lastGeneration = SystemClock.elapsedRealtime()
        val lastGeneration = controller.lastGeneration
        controller.reportOutageDuration = RetryDelay(lastGeneration)
        // Unified plan with all media bundled on one transport and RTCP muxed with RTP; continual
        // gathering keeps collecting candidates after the first round.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers)
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL
        rtcConfig.continualGatheringPolicy =
            PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        val reused = controller.reclaimStandbyPeer(
            permit.binding.generation,
            isReceiver,
            forceIceRestart,
        )
        // If another permit became current while the standby peer was being reclaimed, the
        // reclaimed peer is closed so it is not left open, and the attempt fails as stale.
        if (!controller.isCurrent(permit)) {
            if (reused != null) {
                RemoteSessionController.closePeer(reused)
            }
            throw IllegalStateException(
                "kernel-stale-session",
            )
        }
        if (isReceiver) {
            // Receivers build an HEVC decoder plan when no peer was reclaimed or when the decoder
            // belongs to another generation; a null plan leaves the existing decoder in place.
            if (reused == null || controller.decoderPeerId != permit.binding.generation) {
                val plan = controller.createHevcDecoder(
                    permit.binding.generation,
                    forceIceRestart,
                    null,
                )
                if (plan != null) {
                    controller.applyDecoder(plan)
                }
            }
        }
        var reusable: PeerSession? = null
        if (reused != null) {
            // A false return from setConfiguration means the parked peer rejected the new
            // configuration; it is closed and a new peer is built instead.
            if (reused.peerConnection.setConfiguration(rtcConfig)) {
                reusable = reused
            }
            if (reusable == null) {
                RemoteSessionController.closePeer(reused)
            }
        }
        var profileLevelId = ""
        val channel: DataChannel
        val peer: PeerConnection
        if (reusable == null) {
            // The new owner is stored in portAllocator at once; if enabling restarts or creating
            // the peer throws, the owner is closed and portAllocator cleared before rethrowing, so
            // a failed attempt leaves no allocator behind.
            val owner =
                PeerConnectionFactory.IceTransportOwner.create(
                    AuthorizationCheck(
                        controller,
                        permit,
                        2,
                    ),
                ) ?: throw IllegalArgumentException(
                    "kernel-ice-owner-create",
                )
            controller.portAllocator = owner
            val created: PeerConnection?
            try {
                if (!owner.enableIceRestarts()) {
                    throw IllegalStateException(
                        "kernel-ice-restart-bridge",
                    )
                }
                created =
                    controller.peerFactory.createPeerConnection(
                        rtcConfig,
                        PeerConnectionDependencies
                            .builder(
                                PeerConnectionObserver(controller, permit),
                            ).setPortAllocatorFactory(owner)
                            .createPeerConnectionDependencies(),
                    )
            } catch (exception: Throwable) {
                owner.close()
                controller.portAllocator = null
                throw exception
            }
            // createPeerConnection can return null instead of throwing, so the same cleanup is
            // repeated here.
            if (created == null) {
                owner.close()
                controller.portAllocator = null
                throw IllegalArgumentException(
                    "kernel-peer-create",
                )
            }
            peer = created
            controller.peerConnection = peer
            // For receivers, configureReceiveCodecs yields the profile-level-id later written into
            // the offer and the polite flag passed to onConnected; any earlier media-recovery
            // watcher is cancelled before a new one is launched for this peer.
            if (isReceiver) {
                val pair =
                    controller.configureReceiveCodecs(
                        peer,
                        forceIceRestart,
                    )
                profileLevelId = pair.first
                onConnected(pair.second)
                controller.mediaRecovery?.cancel()
                controller.mediaRecovery =
                    controller.scope.launch {
                        controller.watchMediaRecovery(permit, peer)
                    }
            }
            // An ordered channel delivers control messages in the order they were sent.
            val init = DataChannel.Init()
            init.ordered = true
            channel =
                peer
                    .createDataChannel("codow-kernel-control-v1", init) ?: throw IllegalArgumentException(
                    "Required value was null.",
                )
        } else {
            controller.portAllocator = reusable.iceOwner
            val owner = reusable.iceOwner
            // The reused ICE owner must accept a new AuthorizationCheck for this permit; if it
            // refuses, portAllocator is cleared and the peer closed before failing.
            if (!owner.activate(
                    AuthorizationCheck(
                        controller,
                        permit,
                        1,
                    ),
                )
            ) {
                controller.portAllocator = null
                RemoteSessionController.closePeer(reusable)
                throw IllegalStateException(
                    "kernel-ice-owner-activation",
                )
            }
            peer = reusable.peerConnection
            // Swapping the observer's listener routes the reused peer's events to this permit
            // rather than the one it was parked with.
            reusable.observer.listener =
                PeerConnectionObserver(
                    controller,
                    permit,
                )
            controller.peerConnection = peer
            profileLevelId = reusable.receiveLevel
            // The polite flag is reported only when the parked peer already knows it.
            val cachedPolite = reusable.isPolite
            if (cachedPolite != null) {
                onConnected(cachedPolite)
            }
            if (isReceiver) {
                controller.mediaRecovery?.cancel()
                controller.mediaRecovery =
                    controller.scope.launch {
                        controller.watchMediaRecovery(permit, peer)
                    }
            }
            channel = reusable.controlChannel
            onReady()
        }
        // Both paths meet here: the channel becomes the input channel, any pending pointer timer
        // is dropped, the open time is recorded, and stats run in the controller's scope rather
        // than the caller's.
        controller.inputDataChannel = channel
        controller.pointerQueue.timer?.cancel()
        controller.pointerQueue.timer = null
        controller.inputChannelOpenedAt =
            ChannelOpenTime(
                SystemClock.elapsedRealtime(),
            )
        channel.registerObserver(
            DataChannelObserver4(
                controller,
                permit,
                channel,
            ),
        )
        controller.scope.launch {
            controller.runStatsLoop(permit)
        }
        // A parked peer may already carry a generated offer; otherwise create a fresh one.
        val description =
            reusable?.generatedDescription
                ?: with(SessionValidator) { peer.createOfferAwait() }
        return finishSdp(
            peer = peer,
            description = description,
            profileLevelId = profileLevelId,
        )
    }

    /**
     * Validates the offer according to the session type, rewrites receiver offers, then sets the
     * result as the local description and records codec details on the controller.
     */
    private suspend fun finishSdp(
        peer: PeerConnection,
        description: SessionDescription,
        profileLevelId: String,
    ): String {
        var type = description.type
        var sdp = description.description
        if (isReceiver) {
            require(profileLevelId == "" || profileLevelId == "") {
                "kernel-receive-level-invalid"
            }
            // The limit is counted in UTF-8 bytes, so an empty offer or one over 65536 bytes is
            // rejected with IllegalArgumentException.
            val bytes = sdp.toByteArray(Charsets.UTF_8)
            val length = bytes.size
            require(length in 1..65536)
            val s = sdp.trimEnd('\r', '\n')
            val pattern = Pattern.compile("")
            val lines: List<String>
            // Collects the text between successive pattern matches; when nothing matches, the
            // whole trimmed string is the single entry.
            run {
                val matcher = pattern.matcher(s)
                if (!matcher.find()) {
                    lines = listOf(s)
                } else {
                    val list1 = ArrayList<String>(10)
                    var i1 = 0
                    do {
                        list1.add(s.subSequence(i1, matcher.start()).toString())
                        i1 = matcher.end()
                    } while (matcher.find())

                    list1.add(s.subSequence(i1, s.length).toString())

                    lines = list1
                }
            }
            val videoIndexes = ArrayList<Int>()

            for (index in lines.indices) {
                if (lines[index].startsWith("m=video ")) {
                    videoIndexes.add(index)
                }
            }

            // Exactly one video media line is allowed; its index starts the video section, which
            // runs until the first later line passing the test below, or to the end.
            require(videoIndexes.size == 1) {
                "kernel-single-video-offer-required"
            }
            val videoStart = videoIndexes.last()

            var videoEnd = lines.size

            for (index in videoStart + 1 until lines.size) {
                if (lines[index].startsWith("")) {
                    videoEnd = index
                    break
                }
            }

            // contains compares whole lines, so "a=recvonly" with trailing spaces would not count.
            require(lines.subList(videoStart, videoEnd).contains("a=recvonly"))
            // Payload types listed on the video media line.
            val videoPayloads =
                lines
                    .get(videoStart)
                    .let { header ->
                        header.split(*charArrayOf())
                    }.drop(3)
                    .toSet()
            val sectionLines = lines.subList(videoStart, videoEnd)
            val h264 = ArrayList<String>()

            for (s1 in sectionLines) {

                // matches() requires the entire line to be an H264 rtpmap at a 90000 clock rate;
                // the captured payload number is collected.
                val matcher1 = Pattern.compile("a=rtpmap:(\\d+) H264/90000", 66).matcher(s1)

                if (matcher1.matches()) {
                    h264.add(matcher1.group(1))
                }
            }
            // Only H264 payloads also listed on the media line are candidates for rewriting.
            val baselinePayloads = h264.filter { videoPayloads.contains(it) }.toSet()
            val out = ArrayList<String>(lines.size)
            var baselineCount = 0

            // Rewrite the format parameters of H.264 baseline payloads in the video section.
            for ((i3, s1In) in lines.withIndex()) {
                var s1 = s1In
                if (i3 in videoStart until videoEnd) {

                    val matcher1 = Pattern.compile("").matcher(s1)
                    if (matcher1.matches() && baselinePayloads.contains(matcher1.group(1))) {
                        val params =
                            matcher1
                                .group(2)
                                .split(*charArrayOf())
                                .map { it.trim() }
                        // singleOrNull gives null when there is no profile-level-id entry or more
                        // than one, so duplicated entries leave the line unchanged.
                        val profile = params.singleOrNull { it.startsWith("profile-level-id=", true) }
                        if (profile != null && params.contains("packetization-mode=1")) {
                            // For example, "profile-level-id=42e01f;packetization-mode=1" passes
                            // this check. Only the profile entry is replaced with profileLevelId,
                            // the other entries are kept, and they are rejoined with ";" without
                            // the spaces removed by trim.
                            if (
                                Pattern.compile("profile-level-id=42e0[0-9a-f]{2}", 66).matcher(profile).matches()
                            ) {
                                baselineCount++
                                val payload = matcher1.group(1)

                                val s4 =
                                    params.joinToString(";") {
                                        if (it == profile) "profile-level-id=$profileLevelId" else it
                                    }
                                s1 = "" + payload + " " + s4
                            }
                        }
                    }
                }
                out.add(s1)
            }
            // At least one payload must have been rewritten, otherwise IllegalArgumentException is
            // thrown.
            require(baselineCount > 0) {
                "kernel-baseline-receive-offer-required"
            }
            // Lines are rejoined with CRLF separators plus a trailing CRLF.
            sdp = out.joinToString("\r\n", postfix = "\r\n")
        } else {
            val bytes = sdp.toByteArray(Charsets.UTF_8)
            val length = bytes.size
            require(length in 1..65536)
            // Data-only sessions need exactly one media line, and it must be m=application, so any
            // offer carrying audio or video is rejected.
            val list =
                sdp
                    .lineSequence()
                    .map { it.trim() }
                    .filter { it.startsWith("m=") }
                    .toList()
            require(list.size == 1 && list.first().startsWith("m=application ")) {
                "kernel-files-offer-must-be-data-only"
            }
        }
        // The offer keeps its original type; only the text may have changed.
        val result = SessionDescription(type, sdp)
        // Checked before applying the description, so a superseded session never installs its
        // offer on the peer.
        if (!controller.isCurrent(permit)) {
            throw IllegalStateException(
                "kernel-stale-session",
            )
        }
        with(SessionValidator) { peer.setDescriptionAwait(result, true) }
        // Null for non-receivers, and also null for receivers when parsing throws, because
        // runCatching turns the failure into null.
        controller.offerHasPreferredCodec =
            if (isReceiver) {
                runCatching {
                    SdpCodecParser.parseVideoCodecs(result.description).any { it.name == "" }
                }.getOrNull()
            } else {
                null
            }
        if (isReceiver) {
            controller.lastOperatorInputAt = profileLevelId
        }
        // Setting the description suspends, so currency is checked again before the SDP is
        // returned.
        if (!controller.isCurrent(permit)) {
            throw IllegalStateException(
                "kernel-stale-session",
            )
        }
        return result.description
    }
}
