package app.session

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Receiver performance settings, as FeedbackConfig.parsePerfConfig bounds them. */
data class PerfConfig(
    val enabled: Boolean,
    val minActiveFps: Int,
    val receiverShownPercent: Int,
    val receiverDropPercent: Int,
    val receiverDecodeGuardPercent: Int,
    val netLossPercent: Int,
    val windowSeconds: Int,
    val badSeconds: Int,
    val clearSeconds: Int,
    val warmupSeconds: Int,
    val settleSeconds: Int,
    val thermalHoldSeconds: Int,
    val hostBusyPercent: Int,
    val hostEncodePercent: Int,
    val hostBadSamples: Int,
    val hostClearSamples: Int,
    val retryMs: Int,
    val retryMaxMs: Int,
    val probeMs: Int,
)

/** Media feedback the receiver sends to the host; null fields are left out of the JSON. */
data class ReceiverFeedback(
    val state: String,
    val reason: String?,
    val height: Int?,
    val fps: Int?,
    val receivedFps: Int?,
    val shownFps: Int?,
    val decodeMs: Int?,
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("state", state)
        reason?.let { put("reason", it) }
        height?.let { put("height", it) }
        fps?.let { put("fps", it) }
        receivedFps?.let { put("receivedFps", it) }
        shownFps?.let { put("shownFps", it) }
        decodeMs?.let { put("decodeMs", it) }
    }
}
