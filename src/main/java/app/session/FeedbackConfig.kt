/*
 * Parses and validates session performance settings and receiver media feedback. parsePerfConfig
 * reads the "perf" object, clamps and rounds each numeric field into its entry in ranges, and
 * falls back to a default for any field that is missing. When badSeconds exceeds windowSeconds, or
 * retryMs exceeds retryMaxMs, it returns the whole default set instead. parseMediaFeedback rounds
 * the fractional rates, writes a ReceiverFeedback to JSON, re-reads that JSON under strict checks
 * and throws if any check fails. nextHintRecord counts ignored sessions and mutes a hint after the
 * third one.
 */
package app.session

import app.remote.ui.ResourceString
import kotlin.math.floor
import kotlin.math.max
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object FeedbackConfig {
    /**
     * Returned unchanged when there is no "perf" object. The same values are repeated in the
     * defaults map and in the fallback inside parsePerfConfig, so a change here must be made in
     * all three places.
     */
    val DEFAULT_CONFIG = PerfConfig(
        enabled = true,
        minActiveFps = 20,
        receiverShownPercent = 85,
        receiverDropPercent = 15,
        receiverDecodeGuardPercent = 50,
        netLossPercent = 2,
        windowSeconds = 15,
        badSeconds = 12,
        clearSeconds = 60,
        warmupSeconds = 30,
        settleSeconds = 10,
        thermalHoldSeconds = 10,
        hostBusyPercent = 10,
        hostEncodePercent = 200,
        hostBadSamples = 2,
        hostClearSamples = 12,
        retryMs = 600_000,
        retryMaxMs = 1_800_000,
        probeMs = 60_000,
    )

    /**
     * Inclusive bounds for each numeric field. Its keys drive the parsing loop in parsePerfConfig,
     * so every key here also needs an entry in that method's defaults map, where getValue would
     * otherwise throw, and a matching PerfConfig argument.
     */
    val ranges = mapOf(
        "minActiveFps" to 1L..144L,
        "receiverShownPercent" to 1L..100L,
        "receiverDropPercent" to 1L..100L,
        "receiverDecodeGuardPercent" to 0L..1000L,
        "netLossPercent" to 0L..100L,
        "windowSeconds" to 2L..120L,
        "badSeconds" to 1L..120L,
        "clearSeconds" to 1L..600L,
        "warmupSeconds" to 0L..600L,
        "settleSeconds" to 0L..120L,
        "thermalHoldSeconds" to 1L..600L,
        "hostBusyPercent" to 1L..100L,
        "hostEncodePercent" to 50L..1000L,
        "hostBadSamples" to 1L..20L,
        "hostClearSamples" to 1L..120L,
        "retryMs" to 60_000L..7_200_000L,
        "retryMaxMs" to 60_000L..7_200_000L,
        "probeMs" to 10_000L..600_000L,
    )

    private val MEDIA_FEEDBACK_KEYS = listOf(
        "state",
        "reason",
        "height",
        "fps",
        "receivedFps",
        "shownFps",
        "decodeMs",
    )
    /**
     * Only these exact strings pass the state and reason checks in parseMediaFeedback.
     */
    val VALID_STATES = listOf("ok", "overloaded")
    val VALID_REASONS = listOf("decode", "thermal")

    /**
     * Returned whenever a hint is used. It clears the ignored count and any mute.
     */
    val usedRecord = HintRecord(0, null)

    /**
     * Matches "device_" followed by 8 to 80 letters, digits, underscores or hyphens. The whole
     * string must match because the pattern is anchored at both ends.
     */
    val DEVICE_ID_PATTERN = Regex("^device_[A-Za-z0-9_-]{8,80}$")
    val message = ResourceString(2131690372)

    /**
     * Rounds half up with floor(x + 0.5) and clamps the result at zero; null, NaN and infinite
     * inputs give null. For example, 29.5 becomes 30, 29.4 becomes 29, and -2.5 gives floor(-2.0)
     * = -2, which is clamped to 0.
     */
    fun roundNonNegativeInt(value: Double?): Int? {
        if (value == null) {
            return null
        }
        if (!value.isFinite()) {
            return null
        }
        return max(0L, floor(value + 0.5).toLong()).toInt()
    }

    /**
     * Any outcome other than "used" counts as ignored. For example, a record with 2 ignored
     * sessions reaches 3 here and is reset to 0 with a mute.
     */
    fun nextHintRecord(record: HintRecord, outcome: String, nowMs: Long): HintRecord {
        if (outcome == "used") {
            return usedRecord
        }
        val count = record.ignoredSessions + 1
        if (count >= 3) {
            // Reset the counter and hold for 30 days.
            return HintRecord(0, nowMs + 2_592_000_000L)
        }
        // Below the threshold, any existing mute end time is carried over unchanged.
        return HintRecord(count, record.mutedUntilMs)
    }

    fun readBoundedInt(obj: JsonObject, key: String, min: Long, max: Long): Int? {
        return NumberUtils.parseLongInRange(obj[key], min, max)?.toInt()
    }

    fun parsePerfConfig(config: JsonElement?): PerfConfig {
        // A null config, a config that is not an object, or a "perf" value that is missing or not
        // an object all yield DEFAULT_CONFIG.
        val perfRaw = (config as? JsonObject)?.get("perf") as? JsonObject ?: return DEFAULT_CONFIG
        // Only an unquoted JSON true or false is accepted. A string "false", a number or a missing
        // key leaves the feature enabled.
        val enabled = perfRaw["enabled"]
            .let { it as? JsonPrimitive }
            ?.takeUnless { it.isString }
            ?.takeIf { it.content == "true" || it.content == "false" }
            ?.let { it.content == "true" }
            ?: true
        // Must contain every key in ranges, because getValue below throws for a missing key.
        val defaults = mapOf(
            "minActiveFps" to 20,
            "receiverShownPercent" to 85,
            "receiverDropPercent" to 15,
            "receiverDecodeGuardPercent" to 50,
            "netLossPercent" to 2,
            "windowSeconds" to 15,
            "badSeconds" to 12,
            "clearSeconds" to 60,
            "warmupSeconds" to 30,
            "settleSeconds" to 10,
            "thermalHoldSeconds" to 10,
            "hostBusyPercent" to 10,
            "hostEncodePercent" to 200,
            "hostBadSamples" to 2,
            "hostClearSamples" to 12,
            "retryMs" to 600_000,
            "retryMaxMs" to 1_800_000,
            "probeMs" to 60_000,
        )
        // Numbers are clamped into their range and rounded; missing ones fall back to the defaults.
        val integers = ranges.entries.associate { entry ->
            val number = NumberUtils.parseFiniteDouble(perfRaw[entry.key])
            // The value is clamped before rounding, and the bounds are whole numbers, so the
            // result stays in range. For example, windowSeconds 200.7 is clamped to 120 and stays
            // 120, badSeconds 0.4 becomes 1.0 and then floor(1.5) = 1, and hostEncodePercent 149.5
            // becomes floor(150.0) = 150.
            val value = if (number != null) {
                floor(
                    number.toDouble().coerceIn(entry.value.first.toDouble(), entry.value.last.toDouble()) + 0.5
                ).toLong().toInt()
            } else {
                defaults.getValue(entry.key)
            }
            entry.key to value
        }
        val perf = PerfConfig(
            enabled = enabled,
            minActiveFps = integers.getValue("minActiveFps"),
            receiverShownPercent = integers.getValue("receiverShownPercent"),
            receiverDropPercent = integers.getValue("receiverDropPercent"),
            receiverDecodeGuardPercent = integers.getValue("receiverDecodeGuardPercent"),
            netLossPercent = integers.getValue("netLossPercent"),
            windowSeconds = integers.getValue("windowSeconds"),
            badSeconds = integers.getValue("badSeconds"),
            clearSeconds = integers.getValue("clearSeconds"),
            warmupSeconds = integers.getValue("warmupSeconds"),
            settleSeconds = integers.getValue("settleSeconds"),
            thermalHoldSeconds = integers.getValue("thermalHoldSeconds"),
            hostBusyPercent = integers.getValue("hostBusyPercent"),
            hostEncodePercent = integers.getValue("hostEncodePercent"),
            hostBadSamples = integers.getValue("hostBadSamples"),
            hostClearSamples = integers.getValue("hostClearSamples"),
            retryMs = integers.getValue("retryMs"),
            retryMaxMs = integers.getValue("retryMaxMs"),
            probeMs = integers.getValue("probeMs"),
        )
        // These cross-field rules are checked after clamping. For example, windowSeconds 10 with
        // badSeconds 12 discards every parsed number and keeps only the parsed enabled flag. The
        // default values satisfy both rules (12 ≤ 15 and 600000 ≤ 1800000).
        if (perf.badSeconds > perf.windowSeconds || perf.retryMs > perf.retryMaxMs) {
            return PerfConfig(
                enabled = perf.enabled,
                minActiveFps = 20,
                receiverShownPercent = 85,
                receiverDropPercent = 15,
                receiverDecodeGuardPercent = 50,
                netLossPercent = 2,
                windowSeconds = 15,
                badSeconds = 12,
                clearSeconds = 60,
                warmupSeconds = 30,
                settleSeconds = 10,
                thermalHoldSeconds = 10,
                hostBusyPercent = 10,
                hostEncodePercent = 200,
                hostBadSamples = 2,
                hostClearSamples = 12,
                retryMs = 600_000,
                retryMaxMs = 1_800_000,
                probeMs = 60_000,
            )
        }
        return perf
    }

    /**
     * State, reason, height and fps go into the JSON as given and are validated only on the way
     * back. Below, a key present in the JSON must hold a valid value, and an absent key is read as
     * null.
     */
    fun parseMediaFeedback(
        state: String,
        reason: String?,
        height: Int?,
        fps: Int?,
        receivedFps: Double?,
        shownFps: Double?,
        decodeMs: Double?,
    ): ReceiverFeedback {
        val normalized = ReceiverFeedback(
            state = state,
            reason = reason,
            height = height,
            fps = fps,
            receivedFps = roundNonNegativeInt(receivedFps),
            shownFps = roundNonNegativeInt(shownFps),
            decodeMs = roundNonNegativeInt(decodeMs),
        ).toJson()
        // Round-trip through JSON and validate every field.
        val parsed = run {
            val parsedState = (normalized["state"] as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.content
                ?.takeIf { it in VALID_STATES }
                ?: return@run null
            // If present, reason must be a string from VALID_REASONS; a bad value rejects the
            // whole feedback rather than being dropped.
            val parsedReason = if (normalized.containsKey("reason")) {
                (normalized["reason"] as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.content
                    ?.takeIf { it in VALID_REASONS }
                    ?: return@run null
            } else {
                null
            }
            // Height and fps must appear together: one without the other is rejected.
            if (normalized.containsKey("height") != normalized.containsKey("fps")) {
                return@run null
            }
            val parsedHeight = if (normalized.containsKey("height")) {
                // Accepts heights from 2 to 16384.
                readBoundedInt(normalized, "height", 2, 16384) ?: return@run null
            } else {
                null
            }
            val parsedFps = if (normalized.containsKey("fps")) {
                // Fps must lie in 0..100000 and also pass NumberUtils.isValidFps.
                readBoundedInt(normalized, "fps", 0, 100000)
                    ?.takeIf { NumberUtils.isValidFps(it) }
                    ?: return@run null
            } else {
                null
            }
            // An overloaded report must name a reason and a height; the pairing check above then
            // also requires fps.
            if (parsedState == "overloaded" && (parsedReason == null || parsedHeight == null)) {
                return@run null
            }
            // These checks apply to the rounded values. For example, a receivedFps of 1200.2
            // rounds to 1200, falls outside 0..1000 and causes the exception below.
            val parsedReceivedFps = if (normalized.containsKey("receivedFps")) {
                readBoundedInt(normalized, "receivedFps", 0, 1000) ?: return@run null
            } else {
                null
            }
            val parsedShownFps = if (normalized.containsKey("shownFps")) {
                readBoundedInt(normalized, "shownFps", 0, 1000) ?: return@run null
            } else {
                null
            }
            val parsedDecodeMs = if (normalized.containsKey("decodeMs")) {
                // Decode time is accepted from 0 to 60000.
                readBoundedInt(normalized, "decodeMs", 0, 60000) ?: return@run null
            } else {
                null
            }
            ReceiverFeedback(
                state = parsedState,
                reason = parsedReason,
                height = parsedHeight,
                fps = parsedFps,
                receivedFps = parsedReceivedFps,
                shownFps = parsedShownFps,
                decodeMs = parsedDecodeMs,
            )
        }
        // Any failed check makes the run block return null. No partially valid feedback is
        // returned; the caller gets an IllegalStateException instead.
        return parsed ?: throw IllegalStateException("invalid-media-feedback")
    }
}
