/*
 * Persists controller settings in one private SharedPreferences file: the validated preferences
 * object as serialized JSON, an optional high frame rate, and three per-target JSON maps (video
 * tier, first-frame size, media settings), each wrapped with a schemaVersion. saveVideoTier and
 * saveMediaSettings read the current map through its loader, merge in one target, and write the
 * whole document back, so anything the loader rejected is dropped on the next write. The loaders
 * turn undecodable or out-of-rule stored JSON into null or an empty map; media settings instead
 * drop only the bad targets. Most saves use commit and throw IllegalStateException on failure,
 * while saveFirstFrameSizes uses apply.
 */
package app.remote.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import app.session.NumberUtils
import com.obdavan.remote.controller.ControllerPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ControllerSettingsStore(context: Application) {
    private val context: Context = context
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets saved preferences JSON with fields the serializer no longer declares
     * still decode; the map loaders below use the default Json and check their keys by hand.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    fun savePreferences(preferences: ControllerPreferences): ControllerPreferences {
        // Validation runs before writing, so the stored JSON and the returned object are the same
        // validated copy; callers should use the return value rather than their input.
        val validated = PreferencesValidator.validatePreferences(preferences)
        if (!prefs.edit()
            .putString(PREFERENCES_KEY, json.encodeToString(ControllerPreferences.serializer(), validated))
            .putBoolean(FRAME_RATE_SELECTOR_VERSION_KEY, true)
            .commit()
        ) error("Unable to persist controller preferences")
        return validated
    }

    /** The saved preferences, validated again; null when none are saved or the saved copy no longer decodes or validates. */
    fun loadPreferences(): ControllerPreferences? {
        val raw = prefs.getString(PREFERENCES_KEY, null) ?: return null
        return runCatching {
            PreferencesValidator.validatePreferences(json.decodeFromString(ControllerPreferences.serializer(), raw))
        }.getOrNull()
    }

    fun loadFrameRateHigh(): Int? {
        // A missing key reads as 0; any stored value outside highRates yields null before the
        // saved preferences are read.
        val high = prefs.getInt(FRAME_RATE_HIGH_KEY, 0).takeIf { it in RefreshRateOptions.highRates } ?: return null
        val current = runCatching {
            json.decodeFromString(
                ControllerPreferences.serializer(),
                prefs.getString(PREFERENCES_KEY, null) ?: error("Required value was null."),
            )
        }.getOrNull()
        // The stored high rate only applies while the saved preferences still hold the expected rate.
        val matchesPipeline = current?.preferredFps == if (high in RefreshRateOptions.highRates) {
            RefreshRateOptions.standardRates.first()
        } else {
            high
        }
        return high.takeIf { matchesPipeline }
    }

    fun saveFrameRateHigh(frameRate: Int?) {
        // Any rate outside highRates throws IllegalArgumentException; null is allowed and clears
        // the stored rate.
        require(frameRate == null || frameRate in RefreshRateOptions.highRates) { "preferences-high-fps" }
        val editor = prefs.edit()
        if (frameRate == null) editor.remove(FRAME_RATE_HIGH_KEY) else editor.putInt(FRAME_RATE_HIGH_KEY, frameRate)
        if (!editor.commit()) error("Unable to persist frame rate")
    }

    fun loadVideoTiers(): Map<String, String> {
        val raw = prefs.getString(VIDEO_TIERS_KEY, null) ?: return emptyMap()
        return runCatching {
            // More than 16,384 characters is treated as corrupt; runCatching is inline, so this
            // return leaves the function directly.
            if (raw.length > 16 * 1024) return emptyMap()
            // A non-object root fails the cast, which is caught and yields an empty map.
            val root = Json.parseToJsonElement(raw) as JsonObject
            // Only the content of schemaVersion is compared, so both the number 1 that
            // saveVideoTier writes and the string "1" pass.
            require(
                root.keys == setOf("schemaVersion", "tiers") &&
                    root["schemaVersion"]?.jsonPrimitive?.contentOrNull == "1",
            )
            val tiers = root.getValue("tiers") as JsonObject
            require(tiers.size <= 64)
            // One bad entry fails the whole parse, so the result is either every stored tier or
            // none.
            tiers.mapValues { (deviceId, value) ->
                require(ResolutionUtils.devicePattern.matches(deviceId))
                val tier = requireNotNull(value.jsonPrimitive.contentOrNull)
                // Only tiers already in the form normalizeTier returns are accepted; a stored
                // value it would rewrite rejects the map.
                require(VideoTiers.normalizeTier(tier) == tier)
                tier
            }
        }.getOrElse { emptyMap() }
    }

    fun loadFirstFrameSizes(): Map<String, SavedTierSize> {
        val raw = prefs.getString(FIRST_FRAME_KEY, null) ?: return emptyMap()
        return runCatching {
            if (raw.length > 16 * 1024) return emptyMap()
            val root = Json.parseToJsonElement(raw) as JsonObject
            require(
                root.keys == setOf("schemaVersion", "hosts") &&
                    root["schemaVersion"]?.jsonPrimitive?.contentOrNull == "1",
            )
            val hosts = root.getValue("hosts") as JsonObject
            require(hosts.size <= 64)
            // An extra or missing key, a non-integer size, an unknown tier or a size that fails
            // isValidSize discards every host, not just this one.
            hosts.mapValues { (host, value) ->
                require(ResolutionUtils.devicePattern.matches(host))
                val size = value.jsonObject
                require(size.keys == setOf("tier", "width", "height"))
                val tierId = requireNotNull(size.getValue("tier").jsonPrimitive.contentOrNull)
                val width = requireNotNull(size.getValue("width").jsonPrimitive.intOrNull)
                val height = requireNotNull(size.getValue("height").jsonPrimitive.intOrNull)
                val saved = SavedTierSize(tierId, width, height)
                require(ResolutionUtils.resolutionFor(tierId) != null && ResolutionUtils.isValidSize(width, height))
                saved
            }
        }.getOrElse { emptyMap() }
    }

    fun saveFirstFrameSizes(values: Map<String, SavedTierSize>) {
        val editor = prefs.edit()
        // Entries are written as given, without checks; loadFirstFrameSizes later returns an empty
        // map if any of them breaks its rules.
        val sizes = values.mapValues { (_, value) ->
            JsonObject(
                mapOf(
                    "tier" to JsonPrimitive(value.tier),
                    "width" to JsonPrimitive(value.width),
                    "height" to JsonPrimitive(value.height),
                ),
            )
        }
        // apply writes in the background and reports no failure, unlike the commit-based saves in
        // this class.
        editor.putString(
            FIRST_FRAME_KEY,
            JsonObject(
                mapOf(
                    "schemaVersion" to JsonPrimitive("1"),
                    "hosts" to JsonObject(sizes),
                ),
            ).toString(),
        ).apply()
    }

    internal fun loadMediaSettings(): Map<String, RemoteMediaTargetSettings> {
        val raw = prefs.getString("media-settings-by-target-v1", null) ?: return emptyMap()
        // This size cap sits outside runCatching and is twice the limit used for the other maps.
        if (raw.length > 32 * 1024) return emptyMap()
        return runCatching {
            val root = Json.parseToJsonElement(raw) as JsonObject
            // The version is read as an integer, matching the numeric 1 that saveMediaSettings
            // writes; take(64) then keeps only the first 64 targets and drops the rest.
            require(root["schemaVersion"]?.jsonPrimitive?.intOrNull == 1)
            // Invalid targets are skipped individually instead of discarding the whole map.
            (root.getValue("targets") as JsonObject).entries.take(64).mapNotNull { (deviceId, value) ->
                runCatching {
                    require(ResolutionUtils.devicePattern.matches(deviceId))
                    val settings = value as JsonObject
                    // An unknown key rejects only this target; allowed keys that are absent fall
                    // back to the defaults below.
                    settings.keys.forEach { require(it in MediaSettingsCodec.allowedSettingKeys) }
                    // A missing or unrecognized mode becomes "standard" instead of rejecting the
                    // target.
                    val mode = settings["bitrateMode"]?.jsonPrimitive?.contentOrNull
                        ?.takeIf { it in NumberUtils.bitrateModes } ?: "standard"
                    var customKbps = settings["customKbps"]?.jsonPrimitive?.intOrNull
                    // Out-of-range rates are cleared, not rejected: 300 becomes null, while 8000
                    // is kept.
                    if (customKbps != null && customKbps !in 500..1_000_000) customKbps = null
                    // Absent or non-boolean flags read as false.
                    val fit = settings["fitScreen"]?.jsonPrimitive?.booleanOrNull == true
                    val box = settings["box720p"]?.jsonPrimitive?.booleanOrNull == true
                    deviceId to RemoteMediaTargetSettings(mode, customKbps, fit, box)
                }.getOrNull()
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    internal fun saveMediaSettings(
        host: String,
        settings: RemoteMediaTargetSettings,
    ): LinkedHashMap<String, RemoteMediaTargetSettings> {
        // The merge starts from the cleaned stored map, so targets that loadMediaSettings skipped
        // are not written back.
        val map = MediaSettingsCodec.putHostSettings(loadMediaSettings(), host, settings)
        val editor = prefs.edit()
        val targets = map.mapValues { (_, value) ->
            JsonObject(
                buildMap<String, JsonElement> {
                    put("bitrateMode", JsonPrimitive(value.bitrateMode))
                    // The key is omitted when the value is null, and the loader reads a missing
                    // key as null again.
                    value.customKbps?.let { put("customKbps", JsonPrimitive(it)) }
                    put("fitScreen", JsonPrimitive(value.fitScreen))
                    put("box720p", JsonPrimitive(value.box720p))
                },
            )
        }
        val json = JsonObject(
            mapOf(
                "schemaVersion" to JsonPrimitive(1),
                "targets" to JsonObject(targets),
            ),
        )
        // commit is synchronous and a failure throws; on success the returned map matches what was
        // stored.
        if (!editor.putString("media-settings-by-target-v1", json.toString()).commit()) {
            error("Unable to persist picture settings")
        }
        return map
    }

    fun saveVideoTier(host: String, tier: String, transport: Boolean): LinkedHashMap<String, String> {
        // Built from loadVideoTiers, so a stored tier map that fails validation is replaced rather
        // than extended.
        val tiers = VideoTiers.withTargetTier(loadVideoTiers(), host, tier, transport)
        val editor = prefs.edit()
        val json = JsonObject(
            mapOf(
                "schemaVersion" to JsonPrimitive(1),
                "tiers" to JsonObject(tiers.mapValues { (_, value) -> JsonPrimitive(value) }),
            ),
        )
        if (!editor.putString(VIDEO_TIERS_KEY, json.toString()).commit()) {
            error("Unable to persist controller video quality")
        }
        return tiers
    }

    companion object {
        /**
         * Keys for the single SharedPreferences file; media settings use an inline key string in
         * their load and save.
         */
        const val PREFERENCES_FILE = "arc-controller-preferences-v1"
        const val PREFERENCES_KEY = "preferences"
        const val FIRST_FRAME_KEY = "first-frame-size-by-target-v1"
        const val VIDEO_TIERS_KEY = "video-tier-by-target-v1"
        const val FRAME_RATE_HIGH_KEY = "frame-rate-high-v1"
        /**
         * Set to true on each savePreferences commit; nothing in this class reads it.
         */
        const val FRAME_RATE_SELECTOR_VERSION_KEY = "frame-rate-selector-v1"
    }
}
