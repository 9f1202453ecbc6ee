/*
 * Keeps per-target performance hint records as one JSON string in SharedPreferences. saveHint
 * rebuilds that string from a fresh loadHints result, so every write also drops whatever the
 * reader rejects.
 */
package app.session

import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal class PerfHintStore(private val prefs: SharedPreferences) {
    fun loadHints(): Map<String, HintRecord> {
        val raw = prefs.getString("media-perf-hint-by-target-v1", null) ?: return emptyMap()
        // Stored text longer than 16384 characters is treated as no hints rather than parsed.
        if (raw.length > 16384) return emptyMap()
        return runCatching {
            val root = Json.parseToJsonElement(raw) as JsonObject
            // A wrong or missing schemaVersion, or a root that is not an object, empties the whole
            // map through the outer runCatching.
            require(NumberUtils.parseLongInRange(root["schemaVersion"], 1L, 1L) == 1L)
            val targetsObject = root.getValue("targets") as JsonObject
            // Only the first 64 targets in stored order are read. Each entry has its own
            // runCatching, so a bad target id, an ignored count outside 0..2 or a bad mutedUntil
            // drops just that entry.
            targetsObject.entries.take(64).mapNotNull { (targetId, value) ->
                runCatching {
                    require(FeedbackConfig.DEVICE_ID_PATTERN.matches(targetId))
                    val hintObject = value as JsonObject
                    targetId to HintRecord(
                        ignoredSessions = NumberUtils.parseLongInRange(
                            hintObject["ignored"],
                            0L,
                            2L
                        )!!.toInt(),
                        mutedUntilMs = hintObject["mutedUntil"]?.takeIf { it !is JsonNull }?.let {
                            NumberUtils.parseLongInRange(
                                it,
                                0L,
                                9007199254740991L
                            )!!
                        }
                    )
                }.getOrNull()
            }.toMap()
        }.getOrElse { emptyMap() }
    }

    fun saveHint(host: String, record: HintRecord) {
        // Loading first means malformed stored data is replaced, not merged. With an unreadable
        // store, the saved map holds only this host.
        val hints = loadHints()
        require(FeedbackConfig.DEVICE_ID_PATTERN.matches(host)) { "media-perf-hint-target" }
        // Removing before putting moves an existing host to the end of the insertion order, making
        // it the newest for the trim below. With 64 stored and a new host, the first key is
        // dropped to get back to 64.
        val next = LinkedHashMap(hints)
        next.remove(host)
        next[host] = record
        // Drop the oldest targets once over the limit
        while (next.size > 64) next.remove(next.keys.first())
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(
            prefs.edit().putString(
                "media-perf-hint-by-target-v1",
                JsonObject(
                    mapOf(
                        "schemaVersion" to JsonPrimitive(1),
                        "targets" to JsonObject(next.mapValues { (_, hint) ->
                            buildJsonObject {
                                put("ignored", JsonPrimitive(hint.ignoredSessions))
                                // A null mutedUntilMs is written as JSON null, which loadHints
                                // reads back as null.
                                put("mutedUntil", JsonPrimitive(hint.mutedUntilMs))
                            }
                        })
                    )
                ).toString()
            ).commit()
        ) { "Unable to persist the performance hint record" }
    }

    companion object
}
