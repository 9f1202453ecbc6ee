/*
 * Holds one session's summarised stream metrics and serialises them into a fixed-shape JSON object
 * for telemetry. The companion holds fixed sets of plan tiers and resolution labels, a version
 * pattern and a resolution ordering.
 */
package app.session

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Controller-side quality report for one stream session, serialised by toJson().
data class SessionQualityReport(
    val appVersion: String,
    val build: Int?,
    val tunablesRevision: Int?,
    val route: String,
    val planTier: String,
    val networkType: String,
    val quality: String,
    val maxFps: Int?,
    val durationSeconds: Long,
    val firstFrameMs: Long?,
    val rttAvgMs: Long?,
    val rttP90Ms: Long?,
    val fpsAvg: Double?,
    val bitrateKbpsAvg: Long?,
    val lossPercent: Double?,
    val frameDelayMsAvg: Long?,
    val resolutions: List<String>,
    val endReason: SessionEndReason,
    val failureStage: String?,
) {
    fun toJson(): JsonObject = buildJsonObject {
        // The header fields are constants, so every report carries schemaVersion 1, kind
        // controller and platform android.
        put("schemaVersion", 1)
        put("kind", "controller")
        put("platform", "android")
        put("appVersion", appVersion)
        // A null value is still written, as JSON null, so these keys are always present.
        put("build", build)
        put("tunablesRevision", tunablesRevision)
        put("route", route)
        put("planTier", planTier)
        put("networkType", networkType)
        put("quality", quality)
        put("maxFps", maxFps)
        put("durationSeconds", durationSeconds)
        put("firstFrameMs", firstFrameMs)
        put("rttAvgMs", rttAvgMs)
        put("rttP90Ms", rttP90Ms)
        put("fpsAvg", fpsAvg)
        put("bitrateKbpsAvg", bitrateKbpsAvg)
        put("lossPercent", lossPercent)
        put("frameDelayMsAvg", frameDelayMsAvg)
        put("resolutions", JsonArray(resolutions.map { JsonPrimitive(it) }))
        // switches is always written as JSON null.
        put("switches", JsonNull)
        put("endReason", endReason.wireName)
        // Unlike the other optional fields, failureStage is left out entirely when null.
        if (failureStage != null) put("failureStage", failureStage)
    }

    companion object {
        val planTiers = setOf("free", "pro", "flagship")
        val resolutionLabels = setOf("adaptive", "1080p", "2k", "4k")
        /**
         * The pattern is anchored only at the start, so a search accepts trailing text. For
         * example, 1.2.3-beta matches on 1.2.3, while a four-digit part such as 1234.1.1 does not
         * match.
         */
        val versionPattern = Regex("""^\d{1,3}\.\d{1,3}\.\d{1,3}""")
        val resolutionOrder = listOf("lt1080", "1080p", "2k", "4k")
    }
}
