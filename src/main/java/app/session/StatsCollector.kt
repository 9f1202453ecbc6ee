package app.session

import android.os.SystemClock
import app.kpi.KpiInput
import app.kpi.KpiWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.PeerConnection

/**
 * Polls the WebRTC stats of [connection] once per second. Each poll feeds the controller's stats
 * collector, KPI window, telemetry and latency model. An inbound video and NAT diagnostics
 * snapshot is reported at most every five seconds.
 *
 * Returns when [permit] is no longer current, the controller's connection changed, or a stats
 * poll fails.
 */
private class StatsCollector(
    private val controller: RemoteSessionController,
    private val permit: Permit,
    private val connection: PeerConnection,
) {

    suspend fun CoroutineScope.run() {
        withContext(Dispatchers.IO) { controller.prepareStats() }
        val epoch = SystemClock.elapsedRealtime()
        // Counters start at zero, so the first complete reading is compared against zero and its
        // deltas span everything counted before this loop began.
        var previousCounters = DecodeCounters(0.0, 0.0, 0.0, 0.0)
        val kpiWindow = KpiWindow(6)
        controller.requireSession(epoch)
        var lastQualityReportAt = 0L
        var lastDiagnosticsReportAt = 0L
        var qualityReport: Job? = null
        // The permit and connection are checked again after the delay and after the stats await,
        // because either can change while this coroutine is suspended; any mismatch ends the loop.
        while (controller.isCurrent(permit) && controller.connection === connection) {
            delay(STATS_INTERVAL_MS)
            if (!controller.isCurrent(permit) || controller.connection !== connection) break

            // start a quality report at most every few seconds, and only while none is running
            if (controller.sessionState.value.bitrate != null && (qualityReport == null || qualityReport?.isActive != true) && SystemClock.elapsedRealtime() - lastQualityReportAt >= QUALITY_REPORT_PERIOD_MS) {
                // The time is stamped before the launch, so the five-second period runs from when
                // a report starts, not when it ends.
                lastQualityReportAt = SystemClock.elapsedRealtime()
                // Launched as a child of the receiver scope, so the report runs alongside polling;
                // the enclosing coroutineScope in runStatsLoop waits for it before returning.
                qualityReport = launch {
                    controller.reportQuality(permit, connection)
                }
            }

            // A timeout or any other failure of the stats request turns into null and ends the
            // loop; a successful request always yields a pair, so it never breaks here.
            val result = runCatching {
                withTimeout(STATS_POLL_TIMEOUT_MS) { requestStats(connection) }
            }.getOrNull() ?: break
            val report = result.second
            if (!controller.isCurrent(permit) || controller.connection !== connection) break

            val now = SystemClock.elapsedRealtime()
            val collector = controller.statsCollector
            // With a report, the network collector processes it using the current detailedStats
            // flag; without one, only the collector's clock moves forward to now.
            if (report != null) {
                collector?.processReport(report, now, controller.sessionState.value.detailedStats)
            } else collector?.advanceClock(now)

            // A quality snapshot is built only when detailed stats are enabled, and it feeds the
            // KPI window and telemetry only if it names a decoder.
            val quality = if (report != null && controller.sessionState.value.detailedStats) {
                controller.buildQualitySnapshot()
            } else null
            val decoding = if (quality != null && quality.decoder != null) quality else null
            // hevcSeen is only ever set to true here, never cleared, so it stays set for the rest
            // of the loop once an H.265 snapshot appears.
            if (quality?.codec == "H.265") {
                controller.hevcSeen = true
            }
            // Without a decoding snapshot, the samples, latest value and baseline are all dropped,
            // so the next decoding sample starts the window from empty.
            if (decoding == null) {
                synchronized(kpiWindow) {
                    kpiWindow.samples.clear()
                    kpiWindow.latest = null
                    kpiWindow.baseline = null
                }
            } else {
                // If record throws, the sample is discarded and nothing is published for this
                // tick.
                val sample = runCatching {
                    kpiWindow.record(KpiInput.of(now, decoding), controller.kpiThresholds())
                }.getOrNull()
                if (sample != null) {
                    controller.kpiSamples.publish(sample)
                }
            }
            // Frame stats are recorded on every tick, even when decoding is null, and any
            // exception they throw is ignored.
            runCatching { controller.recordFrameStats(permit, now, decoding) }

            // Telemetry is updated only when it belongs to the same session as the permit, so
            // updates never land on another session's telemetry.
            val telemetry = controller.telemetry?.takeIf { it.sessionId == permit.sessionId }
            if (telemetry != null) {
                runCatching {
                    val state = controller.sessionState.value
                    // Falls back to the initial bitrate until a current bitrate is known; a
                    // fractional Number is truncated by toLong.
                    val bitrate: Number? = state.bitrate ?: state.initialBitrate
                    if (bitrate != null) {
                        telemetry.updateBitrate(bitrate.toLong())
                    }
                    if (decoding != null) {
                        telemetry.updateCodec(decoding, controller.refreshRate.value)
                    }
                }
            }

            // inbound video stats plus ICE candidate pair summary of its transport
            val inbound: JsonObject? = report?.let { stats ->
                val video = stats.values.singleOrNull {
                    it.type == "inbound-rtp" && it.members["kind"] == "video"
                } ?: return@let null
                val members = video.members
                // The transport is used only when the referenced stat really has type "transport";
                // otherwise all ICE counts below are skipped.
                val transport = (members["transportId"] as? String)?.let { stats[it] }
                    ?.takeIf { it.type == "transport" }
                val selectedPairId = transport?.members?.get("selectedCandidatePairId") as? String
                // The selected pair counts only when its state is "succeeded", so local, remote
                // and currentRoundTripTime are missing while the pair is still checking.
                val selectedPair = selectedPairId?.let { stats[it] }
                    ?.takeIf { it.type == "candidate-pair" && it.members["state"] == "succeeded" }
                val local = RtcStats.findReferencedStat(selectedPair, stats, "localCandidateId", "local-candidate")
                val remote = RtcStats.findReferencedStat(selectedPair, stats, "remoteCandidateId", "remote-candidate")
                buildJsonObject {
                    val transportId = members["transportId"] as? String
                    if (transport != null && transportId != null) {
                        // Every candidate pair on the video's transport is counted, not only the
                        // selected one.
                        val pairs = stats.values.filter {
                            it.type == "candidate-pair" && it.members["transportId"] == transportId
                        }
                        var requestsSent = 0.0
                        var requestsReceived = 0.0
                        var responsesSent = 0.0
                        var responsesReceived = 0.0
                        var succeeded = 0
                        var failed = 0
                        var sentPairs = 0
                        var respondedPairs = 0
                        var nominated = 0
                        var relayPairs = 0
                        var unknownPairs = 0
                        var directPairs = 0
                        for (pair in pairs) {
                            val localType = RtcStats.findCandidateType(pair, stats, "localCandidateId", "local-candidate")
                            val pairStats = pair.members
                            val remoteType = RtcStats.findCandidateType(pair, stats, "remoteCandidateId", "remote-candidate")
                            // A pair counts as unknown if either candidate type is missing, as
                            // relay if either side is relay, and as direct otherwise. Only direct
                            // pairs add to the request, response, state and nomination counts.
                            if (localType == null || remoteType == null) {
                                unknownPairs++
                            } else if (localType == "relay" || remoteType == "relay") {
                                relayPairs++
                            } else {
                                directPairs++
                                requestsSent += RtcStats.getNumberStat("requestsSent", pairStats) ?: 0.0
                                requestsReceived += RtcStats.getNumberStat("requestsReceived", pairStats) ?: 0.0
                                responsesSent += RtcStats.getNumberStat("responsesSent", pairStats) ?: 0.0
                                responsesReceived += RtcStats.getNumberStat("responsesReceived", pairStats) ?: 0.0
                                if (pairStats["state"] == "succeeded") succeeded++
                                if (pairStats["state"] == "failed") failed++
                                if ((RtcStats.getNumberStat("requestsSent", pairStats) ?: 0.0) > 0.0) sentPairs++
                                if ((RtcStats.getNumberStat("responsesReceived", pairStats) ?: 0.0) > 0.0) respondedPairs++
                                if (pairStats["nominated"] == true) nominated++
                            }
                        }
                        put("icePairsSeen", pairs.size)
                        put("iceDirectPairs", directPairs)
                        put("iceDirectSucceeded", succeeded)
                        put("iceDirectFailed", failed)
                        put("iceDirectSentPairs", sentPairs)
                        put("iceDirectRespondedPairs", respondedPairs)
                        put("iceDirectNominated", nominated)
                        put("iceRelayPairs", relayPairs)
                        put("iceUnknownPairs", unknownPairs)
                        // Sums are capped before toLong so they stay within exact double range;
                        // for example, a sum of 1e16 is stored as 9007199254740991.
                        put("iceDirectRequestsSent", requestsSent.coerceAtMost(MAX_SAFE_INTEGER).toLong())
                        put("iceDirectRequestsReceived", requestsReceived.coerceAtMost(MAX_SAFE_INTEGER).toLong())
                        put("iceDirectResponsesSent", responsesSent.coerceAtMost(MAX_SAFE_INTEGER).toLong())
                        put("iceDirectResponsesReceived", responsesReceived.coerceAtMost(MAX_SAFE_INTEGER).toLong())
                    }
                    // Only the listed inbound stats that read as numbers are copied; names that
                    // are missing or not numeric are left out.
                    for (key in RtcStats.inboundStatNames) {
                        RtcStats.getNumberStat(key, members)?.let { put(key, it) }
                    }
                    (members["powerEfficientDecoder"] as? Boolean)?.let { put("powerEfficientDecoder", it) }
                    put("selectedPairObserved", selectedPair != null)
                    if (selectedPair != null) {
                        RtcStats.getNumberStat("currentRoundTripTime", selectedPair.members)?.let { put("currentRoundTripTime", it) }
                    }
                    for ((prefix, candidate) in listOf("selectedLocal" to local, "selectedRemote" to remote)) {
                        // Each candidate field is looked up with the set of values accepted for
                        // it, and the key is written only when the lookup returns a value.
                        RtcStats.getStringStat(candidate, "candidateType", setOf("host", "srflx", "prflx", "relay"))
                            ?.let { put(prefix + "CandidateType", it) }
                        RtcStats.getStringStat(candidate, "protocol", setOf("udp", "tcp"))
                            ?.let { put(prefix + "Protocol", it) }
                    }
                    // A relay protocol is reported only for a relay local candidate, because other
                    // candidate types have no relay leg.
                    if (local?.members?.get("candidateType") == "relay") {
                        RtcStats.getStringStat(local, "relayProtocol", setOf("udp", "tcp", "tls"))
                            ?.let { put("selectedLocalRelayProtocol", it) }
                    }
                }
            }

            if (inbound != null) {
                // Counters form only when all four values are present; otherwise previousCounters
                // stays as it was and the next delta spans more than one tick.
                val counters = inbound.readDouble("jitterBufferDelay")?.let { jitterBufferDelay ->
                    inbound.readDouble("jitterBufferEmittedCount")?.let { emittedCount ->
                        inbound.readDouble("totalDecodeTime")?.let { decodeTime ->
                            inbound.readDouble("framesDecoded")?.let { framesDecoded ->
                                DecodeCounters(jitterBufferDelay, emittedCount, decodeTime, framesDecoded)
                            }
                        }
                    }
                }
                if (counters != null) {
                    val previous = previousCounters
                    val emitted = counters.jitterBufferEmittedCount - previous.jitterBufferEmittedCount
                    val decoded = counters.framesDecoded - previous.framesDecoded
                    val bufferDelay = counters.jitterBufferDelay - previous.jitterBufferDelay
                    val decodeTime = counters.totalDecodeTime - previous.totalDecodeTime
                    // per-frame decode time plus per-frame jitter buffer delay in ms, plus a fixed 16 ms
                    val latencyMs: Double? = if (!(emitted < 1.0) && !(decoded < 1.0) && !(bufferDelay < 0.0) && !(decodeTime < 0.0)) {
                        decodeTime / decoded * 1000 + bufferDelay / emitted * 1000 + 16.0
                    } else null
                    if (latencyMs != null) {
                        val model = controller.latencyModel
                        if (model != null) {
                            val state = model.state
                            // The window update and the derived target are done under the model
                            // state's lock, so both change together.
                            synchronized(state) {
                                val window = state.window
                                window.latencyMs = LatencyWindow.blend(window.latencyMs, latencyMs)
                                // The target frame count is clamped to 0..8 whatever level the
                                // window reports.
                                state.buffer.targetFrames = state.window.level().coerceIn(0, 8)
                            }
                        }
                    }
                    // The baseline moves forward even when no latency was computed, so a bad delta
                    // is not carried into the next tick.
                    previousCounters = counters
                }

                val sinceStart = SystemClock.elapsedRealtime() - epoch
                val wallClock = System.currentTimeMillis()
                val startedAt = controller.sessionState.value.startedAt
                // lastDiagnosticsReportAt starts at 0 on the elapsed-since-boot clock, so the
                // first inbound snapshot is usually uploaded at once.
                if (now - lastDiagnosticsReportAt >= DIAGNOSTICS_REPORT_PERIOD_MS) {
                    // If reading or parsing NAT diagnostics fails, the upload carries only the
                    // inbound fields.
                    val nat = runCatching {
                        NatStatsCodec.parseNatStats(controller.iceTransportOwner?.natDiagnostics())
                    }.getOrNull()
                    val snapshot = buildJsonObject {
                        // NAT fields are added after the inbound fields, so a NAT key with the
                        // same name replaces the inbound value.
                        for ((key, value) in inbound) {
                            put(key, value)
                        }
                        if (nat != null) {
                            for ((key, value) in nat) {
                                put(key, value)
                            }
                        }
                        quality?.h264Reason?.let { put("h264_reason", it) }
                    }
                    // The upload suspends the loop until it finishes, so a slow upload pushes back
                    // the next stats poll.
                    withContext(Dispatchers.IO) {
                        controller.uploadDiagnostics(sinceStart, wallClock, startedAt, snapshot)
                    }
                    // The timestamp is set only after the upload returns; if the upload throws,
                    // the exception leaves the loop.
                    lastDiagnosticsReportAt = now
                }
            }
        }
    }

    /** One stats report of [peer], as KernelReceiverStat entries by id; it also becomes the controller's latest. */
    private suspend fun requestStats(peer: PeerConnection): Pair<Long, Map<String, KernelReceiverStat>?> {
        // The getStats callback resumes the coroutine with a map of converted entries keyed by
        // stat id, and each entry keeps the stat's type and members.
        val report = kotlinx.coroutines.suspendCancellableCoroutine { continuation ->
            peer.getStats { stats ->
                continuation.resumeWith(Result.success(stats.statsMap.mapValues { (_, stat) -> KernelReceiverStat(stat.type, stat.members) }))
            }
        }
        // The latest report is stored on the controller before the timestamp is taken, so other
        // readers see it even when this tick stops early.
        controller.latestStatsReport = report
        return SystemClock.elapsedRealtime() to report
    }

    companion object {
        /** Interval between stats requests. */
        private const val STATS_INTERVAL_MS = 1_000L

        /** Hard deadline for one stats round-trip. */
        private const val STATS_POLL_TIMEOUT_MS = 1_500L

        /** Minimum time between two quality reports. */
        private const val QUALITY_REPORT_PERIOD_MS = 5_000L

        /** Minimum time between two diagnostics uploads. */
        private const val DIAGNOSTICS_REPORT_PERIOD_MS = 5_000L

        /** Largest integer a double holds exactly (2^53 - 1). */
        private const val MAX_SAFE_INTEGER = 9.007199254740991E15
    }
}

/**
 * Polls [permit]'s peer connection stats once a second until the permit or the connection changes ([StatsCollector]),
 * with a fresh network stats collector.
 */
internal suspend fun RemoteSessionController.runStatsLoop(permit: Permit) {
    // Without a connection there is nothing to poll, and the stats collector stays as it was.
    val peer = connection ?: return
    // Each poll of a peer starts its own network stats collector.
    statsCollector = RtcStatsCollector(SystemClock.elapsedRealtime())
    // The loop runs in its own coroutineScope, so this function returns only after the loop and
    // any quality report it launched have finished.
    kotlinx.coroutines.coroutineScope { with(StatsCollector(this@runStatsLoop, permit, peer)) { run() } }
}
