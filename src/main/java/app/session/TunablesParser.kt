/*
 * Turns a remote tunables JSON document into SessionTunables without ever throwing on bad input. A
 * non-object root or a wrong schemaVersion yields the full defaults. Otherwise each section
 * degrades on its own. Adaptive scalars are clamped and rounded, and bitrate rows fall back per
 * entry. An ordering check can reject the whole adaptive block, telemetry is enabled only with a
 * well-formed token, and each media sub-parser is isolated by runCatching.
 */
package app.session

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.floor

internal object TunablesParser {
    /**
     * Accepts only non-null, unquoted primitives whose text parses to a finite number. A JSON true
     * has the content "true", which does not parse, so it yields null.
     */
    fun JsonElement?.parseFiniteDouble(): Double? {
        val value = this as? JsonPrimitive ?: return null
        if (value is JsonNull || value.isString) return null
        return value.content.toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    fun parseTunables(value: JsonElement?): SessionTunables {
        val root = value as? JsonObject ?: return SessionTunables.DEFAULT
        // Both 1 and 1.0 are accepted; any other value, or none at all, discards every other
        // field.
        if (root["schemaVersion"].parseFiniteDouble()?.takeIf { it == 1.0 } == null) return SessionTunables.DEFAULT
        // The revision must be a whole number from 0 to Int.MAX_VALUE; for example, 3.5 or -1
        // falls back to 0.
        val revision =
            root["revision"].parseFiniteDouble()?.takeIf { it == floor(it) && it >= 0.0 && it <= Int.MAX_VALUE }?.toInt()
                ?: 0
        val telemetryObject = root["telemetry"] as? JsonObject
        // Only an unquoted JSON true enables telemetry; the string "true" does not.
        val telemetryEnabled = (telemetryObject?.get("enabled") as? JsonPrimitive)?.let {
            it !is JsonNull && !it.isString && it.content == "true"
        } == true
        val telemetryToken = (telemetryObject?.get("token") as? JsonPrimitive)
            ?.takeIf { it !is JsonNull && it.isString }
            ?.content
            ?.takeIf { SessionTunables.tokenPattern.matches(it) }
        // This compares raw text, so an unquoted 1 sets the flag, while 1.0 (content "1.0") or "1"
        // does not.
        val failureStage = (telemetryObject?.get("failureStage") as? JsonPrimitive)?.let {
            it !is JsonNull && !it.isString && it.content == "1"
        } == true
        val adaptiveElement = root["adaptive"]
        val adaptive = if (adaptiveElement !is JsonObject) {
            SessionTunables.defaultAdaptive
        } else {
            // For example, congestedSamples 2.5 is clamped into 1..10 and rounds to floor(3.0) =
            // 3. A settleMs of 90,000 is clamped to 60,000.
            val scalars = SessionTunables.tunableSpecs.mapValues { (name, spec) ->
                val value = adaptiveElement[name].parseFiniteDouble() ?: return@mapValues spec.default
                val clamped = value.coerceIn(spec.min, spec.max)
                if (spec.rounded) floor(clamped + 0.5) else clamped
            }
            // When levelBitratesKbps or a level entry is missing, that level's fps30 and fps60
            // fallback rows are used whole.
            val rows = adaptiveElement["levelBitratesKbps"] as? JsonObject
            val levels = SessionTunables.levelNames.associateWith { quality ->
                val spec = SessionTunables.levelBitrates.getValue(quality)
                val levelObj = rows?.get(quality) as? JsonObject
                SessionTunableLevelRows(
                    parseBitrates(levelObj?.get("fps30"), spec.fps30),
                    parseBitrates(levelObj?.get("fps60"), spec.fps60),
                )
            }
            val parsed = SessionAdaptiveTunables(scalars, levels)
            // The fractions must run severe ≤ down < up, and loss must run clean < congested ≤
            // severe. In addition, rttCleanMs must not exceed rttCongestedMs, and backoffStartMs
            // must not exceed backoffMaxMs. For example, downFraction 0.9 with upFraction 0.85
            // fails.
            val ordered =
                getDouble(parsed, "severeFraction") <= getDouble(parsed, "downFraction") && getDouble(
                    parsed,
                    "downFraction"
                ) < getDouble(
                    parsed,
                    "upFraction"
                ) &&
                        getDouble(parsed, "lossClean") < getDouble(parsed, "lossCongested") && getDouble(
                    parsed,
                    "lossCongested"
                ) <= getDouble(
                    parsed,
                    "lossSevere"
                ) &&
                        getDouble(parsed, "rttCleanMs") <= getDouble(parsed, "rttCongestedMs") && getDouble(
                    parsed,
                    "backoffStartMs"
                ) <= getDouble(
                    parsed,
                    "backoffMaxMs"
                )
            // A failed check replaces the whole parsed block with the defaults, including any
            // valid bitrate rows.
            if (ordered) parsed else SessionTunables.defaultAdaptive
        }
        // Telemetry needs both the enabled flag and a valid token; otherwise the default telemetry
        // settings are used.
        val telemetry =
            if (telemetryEnabled && telemetryToken != null) SessionTelemetryTunables(
                true,
                telemetryToken,
                failureStage
            ) else SessionTelemetryTunables()
        // The same media element feeds three parsers, and each failure is contained separately. A
        // bad policy or perf section falls back to its default, and a bad LAN ceiling becomes
        // null.
        return SessionTunables(
            revision,
            adaptive,
            telemetry,
            runCatching { NumberUtils.parseQualityPolicy(root["media"]) }.getOrDefault(NumberUtils.defaultPolicy),
            runCatching { NumberUtils.parseLanCeiling(root["media"]) }.getOrNull(),
            runCatching { FeedbackConfig.parsePerfConfig(root["media"]) }.getOrDefault(FeedbackConfig.DEFAULT_CONFIG),
        )
    }

    /**
     * The array must have exactly four entries, or the whole fallback is used. Each entry is
     * clamped and rounded on its own. For example, [100, "x", 1500.4, 300000] becomes [500,
     * fallback[1], 1500, 200000].
     */
    fun parseBitrates(value: JsonElement?, fallback: List<Int>): List<Int> {
        val array = value as? JsonArray ?: return fallback
        if (array.size != 4) return fallback
        return array.mapIndexed { index, item ->
            item.parseFiniteDouble()?.let { floor(it.coerceIn(500.0, 200_000.0) + 0.5).toInt() } ?: fallback[index]
        }
    }

    /**
     * getValue cannot fail for spec names, because the scalar map is built by mapping every key of
     * tunableSpecs.
     */
    fun getDouble(tunables: SessionAdaptiveTunables, name: String): Double {
        return tunables.scalars.getValue(name)
    }
}
