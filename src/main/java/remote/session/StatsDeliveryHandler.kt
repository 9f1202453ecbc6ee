/*
 * Turns each WebRTC stats report into a latency sample and an adaptation decision. It compares the
 * newest inbound video counters with those kept in the client's event tracker from the previous
 * report. It also combines these counter deltas with the tracker's latest sender cadence sample to
 * derive per-frame and per-packet times. The sample is checked against LatencyBudgets, and a
 * bottleneck and a set of actions are chosen. The sample and decision are stored on the client.
 * When the control data channel is open and not backed up, the automatic actions are sent to the
 * peer as a JSON text message.
 */
package remote.session

import java.nio.ByteBuffer
import java.time.Instant
import kotlin.math.abs
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import app.account.RemoteLatencyDecision
import app.account.RemoteLatencySample

/**
 * Bound to one client generation and one peer connection, so it can ignore reports that arrive
 * after either has changed.
 */
internal class StatsDeliveryHandler(
    private val generation: Int,
    private val client: RemoteSession,
    private val peer: PeerConnection,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // A report from an older generation or a replaced PeerConnection is dropped before any
        // tracker state changes.
        if (generation != client.generation.get() || client.peerConnection !== peer) return
        // Each stats object is flattened into one map holding its type plus all of its members, so
        // rows can be filtered by key.
        val rows = report.statsMap.values.map { stats ->
            buildMap<String, Any?> {
                put("type", stats.type)
                putAll(stats.members)
            }
        }
        val tracker = client.eventTracker
        val grant = client.activeGrant
        // Without a grant, the id comes from activeMid with underscores removed, e.g. "a_b" gives
        // "evlabex_ab".
        val sessionId = grant?.sessionId ?: (
            "evlabex_" + client.activeMid.orEmpty().replace("_", "")
            )
        // A transport of "public" maps to turn-relay; every other value, including null, maps to
        // lan-direct.
        val routeProfileId = client.state.value.transport.let {
            if (it == "public") "turn-relay" else "lan-direct"
        }
        val plan = client.framePool
        val mid = plan?.activeMid()
        val observedAt = Instant.now()
        // Takes the last inbound video RTP row, limited to the frame pool's active mid when one is
        // reported.
        val inbound = rows.lastOrNull {
            it["type"] == "inbound-rtp" && it["kind"] == "video" &&
                (mid == null || it["mid"] == mid)
        }
        // The selected candidate pair supplies the round-trip time; without one, the RTT defaults
        // to 0.
        val pair = rows.lastOrNull {
            it["type"] == "candidate-pair" && it["state"] == "succeeded" &&
                (it["nominated"] == true || it["selected"] == true)
        }
        val result = inbound?.let {
            val receiver = ReceiverCounters(
                it.int("framesDecoded") ?: 0,
                it.double("totalDecodeTime") ?: 0.0,
                it.int("packetsReceived") ?: 0,
                it.int("packetsLost") ?: 0,
                it.double("jitter") ?: 0.0,
                it.double("jitterBufferDelay") ?: 0.0,
                it.int("jitterBufferEmittedCount") ?: 0,
                it.double("framesPerSecond") ?: 0.0,
                pair?.double("currentRoundTripTime") ?: 0.0,
            )
            // The new counters replace the stored ones before any check, so the first report only
            // seeds the tracker and yields no sample.
            val counters = tracker.lastTimestamp.also { tracker.lastTimestamp = receiver }
            val cadence = tracker.lastStats
            // Counters are only compared when the previous cadence sample is at most 3 s old.
            val adjacent = cadence != null && counters != null &&
                abs(observedAt.toEpochMilli() - Instant.parse(cadence.sampledAt).toEpochMilli()) <= 3000L
            // Returning null from the let skips storing and sending for this report; the client's
            // previous sample and decision stay in place.
            if (!adjacent || cadence == null || counters == null) return@let null
            val frameDelta = receiver.framesDecoded - counters.framesDecoded
            val decodeDelta = receiver.totalDecodeTimeSeconds - counters.totalDecodeTimeSeconds
            val receivedDelta = receiver.packetsReceived - counters.packetsReceived
            val lostDelta = receiver.packetsLost - counters.packetsLost
            val jitterBufferDelta = receiver.jitterBufferDelaySeconds - counters.jitterBufferDelaySeconds
            val emittedDelta = receiver.jitterBufferEmittedCount - counters.jitterBufferEmittedCount
            val deltas = listOf(
                frameDelta.toDouble(),
                decodeDelta,
                receivedDelta.toDouble(),
                lostDelta.toDouble(),
                jitterBufferDelta,
                emittedDelta.toDouble(),
            )
            // If any counter went backwards, for example after a receiver reset, the whole report
            // is skipped rather than failed.
            if (deltas.any { delta -> delta < 0.0 }) return@let null
            val captureAgeMs = cadence.captureIntervalMs
            // Average send delay per packet, e.g. 0.12 s over 6 packets gives 20 ms; zero packets
            // gives 0 instead of dividing by zero.
            val videoQueueMs = if (cadence.packetsSentDelta == 0) {
                0.0
            } else {
                cadence.totalPacketSendDelayDeltaSeconds * 1000 / cadence.packetsSentDelta
            }
            val capturedFrames = cadence.framesEncodedDelta
            val captureSeconds = cadence.totalEncodeTimeDeltaSeconds
            val renderMs = 0.0
            // The input round-trip time is taken as-is from the tracker's last value, not from
            // this report.
            val inputRttMs = tracker.lastValue
            val bitrateBps = cadence.availableOutgoingBitrateBps
            val sampledAt = tracker.isoFormatter.format(observedAt)
            val checked = listOf(
                captureAgeMs,
                videoQueueMs,
                renderMs,
                captureSeconds,
                decodeDelta,
                receiver.roundTripTimeSeconds,
                receiver.jitterSeconds,
                jitterBufferDelta,
                inputRttMs,
                bitrateBps,
                receiver.framesPerSecond,
            )
            // Bad identity or route inputs are handed to LatencyBudgets.fail with the same reason
            // string as bad numeric values.
            if (!RemoteIdentityContract.sessionIdPattern.matches(sessionId) ||
                !LatencyBudgets.routeBudgets.containsKey(routeProfileId)
            ) {
                LatencyBudgets.fail("invalid-webrtc-stats-delta")
            }
            if (checked.any { value -> value.isInfinite() || value.isNaN() || value < 0.0 }) {
                LatencyBudgets.fail("invalid-webrtc-stats-delta")
            }
            // Rejects rendered frame rates above 240 fps and a sampledAt that LatencyBudgets
            // cannot parse back.
            if (capturedFrames < 0 || frameDelta < 0 || receivedDelta < 0 || lostDelta < 0 ||
                emittedDelta < 0 || receiver.framesPerSecond > 240.0 || LatencyBudgets.parseTimestamp(sampledAt) == null
            ) {
                LatencyBudgets.fail("invalid-webrtc-stats-delta")
            }
            val packets = receivedDelta + lostDelta
            // Average encode time per frame: 0.5 s over 25 frames gives 20 ms, and zero frames
            // gives 0.
            val encodeMs = if (capturedFrames == 0) 0.0 else 1000 * captureSeconds / capturedFrames
            val rttMs = receiver.roundTripTimeSeconds * 1000
            val jitterMs = receiver.jitterSeconds * 1000
            // Loss ratio is taken over all expected packets: 3 lost with 97 received gives 3/100 =
            // 0.03.
            val packetLossRatio = if (packets == 0) 0.0 else lostDelta.toDouble() / packets
            // Average jitter-buffer hold per emitted frame: 1.2 s over 60 frames gives 20 ms.
            val jitterBufferMs = if (emittedDelta == 0) 0.0 else jitterBufferDelta * 1000 / emittedDelta
            val decodeMs = if (frameDelta == 0) 0.0 else decodeDelta * 1000 / frameDelta
            val bitrateKbps = bitrateBps / 1000.0
            val sample = RemoteLatencySample(
                sessionId = sessionId,
                routeProfileId = routeProfileId,
                captureAgeMs = captureAgeMs,
                encodeMs = encodeMs,
                videoQueueMs = videoQueueMs,
                rttMs = rttMs,
                jitterMs = jitterMs,
                packetLossRatio = packetLossRatio,
                jitterBufferMs = jitterBufferMs,
                decodeMs = decodeMs,
                inputRttMs = inputRttMs,
                bitrateKbps = bitrateKbps,
                renderedFps = receiver.framesPerSecond,
                sampledAt = sampledAt,
            )
            LatencyBudgets.validate(sample)
            LatencyBudgets.validate(sample)
            // The route was checked against routeBudgets above, so this lookup finds an entry for
            // it.
            val budget = LatencyBudgets.routeBudgets.getValue(routeProfileId)
            val pipelineMs = captureAgeMs + encodeMs + decodeMs + renderMs
            // Half the RTT, plus the pipeline, plus the jitter buffer, rounded to one decimal:
            // 40/2 + 30 + 12.34 = 62.34, which rounds to 62.3.
            val estimatedMs = Math.rint((rttMs / 2 + pipelineMs + jitterBufferMs) * 10) / 10
            val actions = LinkedHashSet<String>()
            // The bottleneck is the stage with the highest load relative to its limit.
            var pressure = encodeMs / 20
            var bottleneck: String
            // Encode time above 20 ms (pressure over 1) marks capture-encode. Otherwise pressure
            // is set to 1.0, so a later stage wins only when it exceeds its own limit.
            if (pressure > 1.0) {
                bottleneck = "capture-encode"
            } else {
                bottleneck = "none"
                pressure = 1.0
            }
            val rttBudget = budget.inputRoundTripP95Ms
            val queueBudget = budget.maximumQueuedVideoMs
            val rttLimit = 0.8 * rttBudget
            // Network pressure is the worst of three ratios: RTT against 80% of the budget, jitter
            // against 25 ms and loss against 3%. For example, an 80 ms limit with 60 ms RTT, 30 ms
            // jitter and 1% loss gives max(0.75, 1.2, 0.33) = 1.2.
            val networkPressure = max(rttMs / rttLimit, max(jitterMs / 25, packetLossRatio / 0.03))
            if (networkPressure > pressure) {
                bottleneck = "network"
                pressure = networkPressure
            }
            val decodeRenderMs = decodeMs + renderMs
            val decodePressure = decodeRenderMs / 25
            if (decodePressure > pressure) {
                bottleneck = "decode-render"
                pressure = decodePressure
            }
            val queuePressure = videoQueueMs / queueBudget
            if (queuePressure > pressure) {
                bottleneck = "video-queue"
                pressure = queuePressure
            }
            // Input is checked last and does not raise pressure; it only takes the label when its
            // ratio beats every earlier stage.
            if (inputRttMs / rttBudget > pressure) {
                bottleneck = "input"
            }
            if (videoQueueMs > queueBudget) {
                actions.addAll(listOf("drop-stale-video", "request-keyframe"))
            }
            if (encodeMs > 20.0) {
                actions.add("reduce-frame-rate")
            }
            if (decodeRenderMs > 25.0) {
                actions.add("reduce-resolution")
            }
            // A bitrate of 0 does not trigger a reduction; only a positive estimate under 1500
            // kbps does.
            if (jitterMs > 25.0 || packetLossRatio > 0.03 || rttMs > rttLimit ||
                (bitrateKbps > 0.0 && bitrateKbps < 1500.0)
            ) {
                actions.add("reduce-bitrate")
            }
            if (inputRttMs > rttBudget) {
                actions.add("protect-control-channel")
            }
            if (routeProfileId == "turn-relay" && rttMs > 80.0) {
                actions.add("probe-direct-path")
            }
            // maintain is added only when no other action applies.
            if (actions.isEmpty()) {
                actions.add("maintain")
            }
            // Being within budget needs all four conditions, including a fixed 55 ms cap on the
            // capture, encode, decode and render pipeline.
            val withinBudget = estimatedMs <= budget.glassToGlassP95Ms && pipelineMs <= 55.0 &&
                videoQueueMs <= queueBudget && inputRttMs <= rttBudget
            LatencyAssessment(
                sample,
                RemoteLatencyDecision(withinBudget, estimatedMs, bottleneck, actions.toList()),
            )
        }
        if (result == null) return
        client.clientState = result.sample
        client.channelConfig = result.decision
        val dataChannel = client.controlChannel ?: return
        // When the channel is not open or holds more than 64 KiB unsent, the message is skipped;
        // the sample and decision are already stored.
        if (dataChannel.state() != DataChannel.State.OPEN ||
            dataChannel.bufferedAmount() > 65536
        ) {
            return
        }
        // protect-control-channel and probe-direct-path are never sent, so a decision with only
        // those actions sends nothing.
        val automatic = result.decision.actions.filter({ it in setOf("drop-stale-video","request-keyframe","reduce-frame-rate","reduce-resolution","reduce-bitrate","maintain") })
        if (automatic.isEmpty()) {
            return
        }
        val encoded = buildJsonObject {
            put("type", "latency-adaptation")
            put("schemaVersion", 1)
            // The sequence advances once per message built, so the peer sees an increasing number
            // on each adaptation message.
            put("sequence", client.retryCounter.getAndIncrement())
            put("actions", JsonArray(automatic.map { JsonPrimitive(it) }))
            put("sampledAt", result.sample.sampledAt)
        }.toString().encodeToByteArray()
        // The false flag sends the JSON as a text message rather than binary.
        dataChannel.send(DataChannel.Buffer(ByteBuffer.wrap(encoded), false))
    }
}

/** The latency sample of one stats report and the decision taken from it. */
internal data class LatencyAssessment(val sample: RemoteLatencySample, val decision: RemoteLatencyDecision)

/**
 * Missing or non-numeric members give null, which callers replace with 0.
 */
private fun Map<String, Any?>.int(key: String): Int? = (this[key] as? Number)?.toInt()

private fun Map<String, Any?>.double(key: String): Double? = (this[key] as? Number)?.toDouble()
