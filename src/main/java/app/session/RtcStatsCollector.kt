/*
 * Turns successive stats reports into a ConnectionNetworkSnapshot of route, protocol, throughput,
 * round-trip time and video receive metrics. processReport finds the single transport with a
 * selected candidate pair and checks that pair and its candidates. If any check fails, it clears
 * both the baseline and the snapshot. Rates and per-frame figures are deltas between the current
 * Baseline and the previous one. They are used only when the pair and transport are unchanged and
 * the samples are more than 0 and at most 3 s apart. advanceClock adds up relay time before each
 * new sample. snapshot adds elapsed, relay and first-direct times, and returns an empty snapshot
 * if the last sample is more than 3 s old.
 */
package app.session


/**
 * Stateful aggregation buffer for RTC link metrics.
 * Converts raw stats into a bounded [ConnectionNetworkSnapshot].
 */
internal class RtcStatsCollector(private val startTime: Long) {
    /**
     * Time of the last accepted reset or report, null until the first one; reset ignores an
     * earlier time and processReport ignores an earlier or equal one.
     */
    private var lastTime: Long? = null
    /**
     * Counters from the last valid report; a report yields rates only when this exists and has the
     * same pair and transport.
     */
    private var previous: Baseline? = null
    /**
     * Milliseconds spent on a relay route, summed by advanceClock in steps capped at 3,000 ms
     * each.
     */
    private var relayTime = 0L
    /**
     * Offset from startTime of the first report with a direct route; it is set once and reset does
     * not clear it.
     */
    private var directSince: Long? = null
    /**
     * Last computed metrics, or an empty snapshot after reset or a rejected report.
     */
    private var snapshot = ConnectionNetworkSnapshot()

    /**
     * Advances the clock before clearing, so the time up to now is still credited to relay if the
     * old snapshot was relay; times before startTime are ignored.
     */
    @Synchronized
    fun reset(now: Long) {
        if (now < startTime) return

        lastTime?.let { if (now < it) return }
        advanceClock(now)
        snapshot = ConnectionNetworkSnapshot()
        previous = null
    }

    /**
     * Each accepted call replaces the snapshot; the clock advances before any check, so even a
     * rejected report credits the elapsed interval to the previous route.
     */
    @Synchronized
    fun processReport(
        report: Map<String, KernelReceiverStat>,
        now: Long,
        collectDetails: Boolean,
    ) {
        if (now < startTime) return

        lastTime?.let { if (now <= it) return }
        advanceClock(now)
        // Exactly one transport with a string selectedCandidatePairId must exist; with zero or
        // several, singleOrNull gives null and the report is rejected below.
        val transportRecords = report
            .filterValues { it.type == "transport" && it.members["selectedCandidatePairId"] is String }
        val transport = transportRecords.entries.singleOrNull()
        val selectedCandidatePairId = transport?.value?.members?.get("selectedCandidatePairId") as? String
        val selectedPair = selectedCandidatePairId?.let(report::get)
        val local = report.findCandidate(selectedPair, "local-candidate", "localCandidateId")
        val remote = report.findCandidate(selectedPair, "remote-candidate", "remoteCandidateId")
        val localType = local?.members?.get("candidateType") as? String
        val remoteType = remote?.members?.get("candidateType") as? String
        // A missing dtlsState is accepted, but any value other than connected rejects the report.
        val dtlsState = transport?.value?.members?.get("dtlsState")
        // Any failed check, including collectDetails being false or more than 512 entries, also
        // drops the baseline, so the next good report yields no rates and only starts a new
        // baseline.
        if (!collectDetails ||
            report.size > 512 ||
            transport == null ||
            selectedCandidatePairId == null ||
            selectedPair?.type != "candidate-pair" ||
            selectedPair.members["state"] != "succeeded" ||
            (dtlsState != null && dtlsState != "connected") ||
            localType !in CANDIDATE_TYPE_NAMES ||
            remoteType !in CANDIDATE_TYPE_NAMES
        ) {
            previous = null
            snapshot = ConnectionNetworkSnapshot()
            return
        }
        // One relay candidate on either side makes the route relay; with a local host and a remote
        // relay the protocol is null, because relayProtocol is read only from a local relay
        // candidate.
        val route = if (localType == "relay" || remoteType == "relay") "relay" else "direct"
        // For direct routes the protocol is kept only when the local value is udp or tcp and the
        // remote candidate reports the same one.
        val protocol = if (route == "relay") {
            if (localType == "relay") {
                (local?.members?.get("relayProtocol") as? String)?.takeIf { it in RELAY_PROTOCOL_NAMES }
            } else {
                null
            }
        } else {
            (local?.members?.get("protocol") as? String)
                ?.takeIf { it in DIRECT_PROTOCOL_NAMES }
                ?.takeIf { remote?.members?.get("protocol") == it }
        }
        // Only a single video inbound-rtp stream on the selected transport is used; with two,
        // singleOrNull gives null and every video field becomes null.
        val video = report.entries.singleOrNull {
            it.value.type == "inbound-rtp" &&
                it.value.members["kind"] == "video" &&
                it.value.members["transportId"] == transport.key
        }
        // Every value must be finite, non-negative and within the cap in number, or it is null;
        // counters read with wholeNumber must also have no fraction.
        val current = Baseline(
            atMs = now,
            pair = selectedCandidatePairId,
            transport = transport.key,
            received = transport.value.wholeNumber("bytesReceived"),
            sent = transport.value.wholeNumber("bytesSent"),
            video = video?.key,
            frames = video?.value.wholeNumber("framesDecoded"),
            packets = video?.value.wholeNumber("packetsReceived"),
            lost = video?.value.wholeNumber("packetsLost"),
            processing = video?.value.number("totalProcessingDelay"),
            decodeSeconds = video?.value.number("totalDecodeTime"),
            bufferSeconds = video?.value.number("jitterBufferDelay"),
            emitted = video?.value.wholeNumber("jitterBufferEmittedCount"),
            freezes = video?.value.wholeNumber("freezeCount"),
            dropped = video?.value.wholeNumber("framesDropped"),
            videoBytes = video?.value.wholeNumber("bytesReceived"),
            receivedFrames = video?.value.wholeNumber("framesReceived")
        )
        // The previous baseline is read before being replaced, so the baseline advances even when
        // this sample's rates are not live.
        val baseline = previous
        previous = current
        // Example: a baseline at 10,000 ms and now at 11,500 ms gives 1.5 s, which is live; a gap
        // above 3 s gives no rates, but this sample still becomes the next baseline.
        val seconds = baseline?.atMs?.let { (now - it) / 1000.0 }
        val live = baseline != null &&
            baseline.pair == selectedCandidatePairId &&
            baseline.transport == transport.key &&
            seconds != null &&
            seconds > 0.0 && seconds <= 3.0
        // Video deltas also need the same inbound-rtp entry key as the baseline, so a new stream
        // starts fresh counters instead of producing deltas against another stream.
        val frameLive = live && video != null && baseline?.video == video.key
        // Example: 45 more decoded frames over 1.5 s gives 30 fps; results above 240 are dropped.
        val fps = if (frameLive) {
            rate(seconds, live, current.frames, baseline?.frames)
        } else {
            null
        }?.takeIf { it <= 240.0 }
        val packetsReceived = if (frameLive) {
            delta(live, current.packets, baseline?.packets)
        } else {
            null
        }
        val packetsLost = if (frameLive) {
            delta(live, current.lost, baseline?.lost)
        } else {
            null
        }
        // The codec entry is reached through the stream's codecId and must have type codec; mime
        // types match case-insensitively and unknown ones become null.
        val codec = video?.value
            ?.members
            ?.get("codecId")
            ?.let { report[it as? String] }
            ?.takeIf { it.type == "codec" }
            ?.members
            ?.get("mimeType") as? String
        val videoCodec = when (codec?.lowercase()) {
            "video/h264" -> "H.264"
            "video/h265", "video/hevc" -> "H.265"
            "video/av1" -> "AV1"
            "video/vp9" -> "VP9"
            "video/vp8" -> "VP8"
            else -> null
        }
        // The decoder name is kept only if it has 1 to 64 characters, each a letter, digit, space
        // or one of ._-/().
        val decoder = (video?.value
            ?.members
            ?.get("decoderImplementation") as? String)
            ?.takeIf { value ->
                value.length in 1..64 &&
                    value.all { character ->
                        character.isLetterOrDigit() || character in " ._-/()"
                    }
            }
        val decodedFrames = if (frameLive) {
            delta(live, current.frames, baseline?.frames)
        } else {
            null
        }
        // Growth in cumulative seconds is divided by frames decoded and scaled to ms; e.g. 0.6 s
        // more over 30 frames gives 20 ms, and zero frames gives null, avoiding division by zero.
        val processingDelay = decodedFrames
            ?.takeIf { it > 0.0 }
            ?.let { frames -> delta(live, current.processing, baseline?.processing)?.let { it * 1000 / frames } }
        val decodeTime = decodedFrames
            ?.takeIf { it > 0.0 }
            ?.let { frames -> delta(live, current.decodeSeconds, baseline?.decodeSeconds)?.let { it * 1000 / frames } }
        val emittedFrames = if (frameLive) {
            delta(live, current.emitted, baseline?.emitted)
        } else {
            null
        }
        // Jitter buffer delay is averaged over frames emitted from the buffer, not over decoded
        // frames.
        val jitterBuffer = emittedFrames
            ?.takeIf { it > 0.0 }
            ?.let { frames -> delta(live, current.bufferSeconds, baseline?.bufferSeconds)?.let { it * 1000 / frames } }
        val freezeFrames = if (frameLive) {
            delta(live, current.freezes, baseline?.freezes)
        } else {
            null
        }
        val discardedFrames = if (frameLive) {
            delta(live, current.dropped, baseline?.dropped)
        } else {
            null
        }
        // Freezes and dropped frames are summed, with a missing side counted as zero; the result
        // is null only when both are missing.
        val unusableFrames = if (freezeFrames == null && discardedFrames == null) {
            null
        } else {
            (freezeFrames ?: 0.0) + (discardedFrames ?: 0.0)
        }
        val receivedFrames = if (frameLive) {
            delta(live, current.receivedFrames, baseline?.receivedFrames)
        } else {
            null
        }
        // Built only when the received, decoded and dropped deltas all exist, which needs
        // frameLive and thus a baseline, so the checkNotNull calls hold; the first argument is the
        // sample gap in ms.
        val receivedFrameQuality = receivedFrames
            ?.takeIf { decodedFrames != null && discardedFrames != null }
            ?.let {
                ReceiverFrames(
                    checkNotNull(baseline?.atMs).let { previousAt -> now - previousAt },
                    it,
                    checkNotNull(decodedFrames),
                    checkNotNull(discardedFrames)
                )
            }
        if (route == "direct" && directSince == null) directSince = now - startTime
        // Scope is classified only for direct routes, from addresses that passed validAddress or
        // are null; relay routes leave it null.
        val scope = if (route == "direct") {
            CandidateClassifier.classifyCandidatePair(
                localType = localType,
                remoteType = remoteType,
                localAddress = local.validAddress(),
                remoteAddress = remote.validAddress()
            )
        } else {
            null
        }
        // rttMs converts currentRoundTripTime from seconds and needs no baseline; lossPercent is
        // lost over received plus lost, e.g. 990 received and 10 lost give 1%.
        snapshot = ConnectionNetworkSnapshot(
            route = route,
            protocol = protocol,
            downloadBytesPerSecond = rate(seconds, live, current.received, baseline?.received),
            uploadBytesPerSecond = rate(seconds, live, current.sent, baseline?.sent),
            rttMs = selectedPair?.number("currentRoundTripTime")?.let { it * 1000 },
            fps = fps,
            lossPercent = packetsReceived?.let { value ->
                packetsLost?.let { lost ->
                    (value + lost)
                        .takeIf { total -> total > 0.0 }
                        ?.let { total -> lost * 100 / total }
                }
            },
            codec = videoCodec,
            decoder = decoder,
            localAddress = local.validAddress(),
            remoteAddress = remote.validAddress(),
            receiveProcessingMs = processingDelay,
            networkScope = scope,
            localRelay = localType == "relay",
            remoteRelay = remoteType == "relay",
            decodeMs = decodeTime,
            jitterBufferMs = jitterBuffer,
            jankFrames = unusableFrames,
            videoBytesPerSecond = if (frameLive) rate(seconds, live, current.videoBytes, baseline?.videoBytes) else null,
            videoPacketsReceived = packetsReceived,
            videoPacketsLost = packetsLost,
            localCandidateType = localType,
            remoteCandidateType = remoteType,
            receiverFrames = receivedFrameQuality
        )
    }

    /**
     * Returns the stored snapshot only if the last accepted sample is 0 to 3,000 ms old, otherwise
     * an empty one; elapsed, relay and first-direct times are filled in either way.
     */
    @Synchronized
    fun snapshot(now: Long): ConnectionNetworkSnapshot {
        val delta = lastTime?.let { now - it }
        val current = delta?.takeIf { it in 0L..3_000L } != null
        // While on relay, time since the last sample is added with the same 3,000 ms cap as
        // advanceClock; e.g. relayTime 5,000 and 1,200 ms since then gives 6,200.
        val extra = if (snapshot.route == "relay") {
            (delta ?: 0L).coerceIn(0L, 3_000L)
        } else {
            0L
        }
        return (if (current) snapshot else ConnectionNetworkSnapshot()).copy(
            elapsedMs = (now - startTime).coerceAtLeast(0L),
            relayMs = relayTime + extra,
            firstP2PMs = directSince
        )
    }

    /**
     * Credits the interval since the previous sample to relayTime when the current snapshot is
     * relay, then records now; callers run it before replacing the snapshot so the interval goes
     * to the route that was active.
     */
    fun advanceClock(now: Long) {
        lastTime?.let {
            if (snapshot.route == "relay") relayTime += (now - it).coerceIn(0L, 3_000L)
        }
        lastTime = now
    }

    companion object {
        /**
         * Candidate types accepted on both sides; any other or missing type rejects the report.
         */
        private val CANDIDATE_TYPE_NAMES = setOf("host", "srflx", "prflx", "relay")
        private val RELAY_PROTOCOL_NAMES = setOf("udp", "tcp", "tls")
        private val DIRECT_PROTOCOL_NAMES = setOf("udp", "tcp")

        /**
         * Follows the pair's id field to a report entry and returns it only if its type matches; a
         * null pair, missing id or wrong type gives null.
         */
        private fun Map<String, KernelReceiverStat>.findCandidate(
            pair: KernelReceiverStat?,
            type: String,
            idKey: String
        ): KernelReceiverStat? {
            return (pair?.members?.get(idKey) as? String)
                ?.let { id -> get(id)?.takeIf { it.type == type } }
        }

        /**
         * Accepts any Number member as a Double; non-numbers, NaN, infinities, negatives and
         * values above the cap give null.
         */
        private fun KernelReceiverStat?.number(name: String): Double? {
            return (this?.members?.get(name) as? Number)
                ?.toDouble()
                ?.takeIf { it.isFinite() && it >= 0.0 && it <= 9_007_199_254_740_991.0 }
        }

        /**
         * Example: 12.0 passes, while 12.5 gives null.
         */
        private fun KernelReceiverStat?.wholeNumber(name: String): Double? {
            return number(name)?.takeIf { it % 1 == 0.0 }
        }

        /**
         * Null unless live, both values exist and the counter did not decrease, so a counter that
         * restarts gives null instead of a negative delta.
         */
        private fun delta(
            live: Boolean,
            current: Double?,
            prior: Double?
        ): Double? {
            return takeIf { live && current != null && prior != null && current >= prior }
                ?.let { checkNotNull(current) - checkNotNull(prior) }
        }

        /** Growth of a counter per second between two samples. */
        private fun rate(
            seconds: Double?,
            live: Boolean,
            current: Double?,
            prior: Double?
        ): Double? {
            // seconds is non-null whenever the delta is, since every caller derives live from a
            // non-null seconds.
            return delta(live, current, prior)?.let { it / checkNotNull(seconds) }
        }

        /**
         * Reads address, falling back to ip, and keeps it only as dotted IPv4 with four parts of 1
         * to 3 digits in 0..255, or as 2 to 45 characters containing a colon and made only of hex
         * digits, colons and dots.
         */
        private fun KernelReceiverStat?.validAddress(): String? {
            val value = (this?.members?.get("address") ?: this?.members?.get("ip")) as? String
            val validIpv4 = value
                ?.split('.')
                ?.takeIf { it.size == 4 }
                ?.all { part -> part.length in 1..3 && part.all { it.isDigit() } && part.toIntOrNull() in 0..255 } == true
            val validIpv6 = value
                ?.takeIf { ':' in it && it.length in 2..45 }
                ?.all { it in "0123456789abcdefABCDEF:." } == true
            return value.takeIf { validIpv4 || validIpv6 }
        }
    }
}
