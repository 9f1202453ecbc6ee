/*
 * Builds JSON settings objects from two kinds of media profile. settingsFromMediaProfile checks
 * quality and frame rate against the local sets and writes only those two fields.
 * settingsFromPreviewProfile writes the required fields plus any optional ones, then re-parses its
 * own output with parseSettings. It throws IllegalArgumentException unless that round trip equals
 * the input profile.
 */
package app.session

import com.obdavan.remote.controller.remote.RemoteMediaProfile
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PreviewSettingsMapper {
  val qualityModes = setOf("auto", "smooth", "clear")
  val allowedQualities = qualityModes + setOf("", "", "", "")
  val frameRates = setOf(15, 30, 60)

  /**
   * require throws IllegalArgumentException for any quality outside allowedQualities or any fps
   * other than 15, 30 or 60, so maxFps 24 fails.
   */
  fun settingsFromMediaProfile(profile: RemoteMediaProfile): JsonObject {
    val quality = profile.quality
    val fps = profile.maxFps
    require(quality in allowedQualities && fps in frameRates)
    return buildJsonObject {
      put("quality", quality)
      put("maxFps", fps)
    }
  }

  fun settingsFromPreviewProfile(profile: MediaProfileV2): JsonObject {
    val maxWidth = profile.maxWidth
    val maxHeight = profile.maxHeight
    val settings = buildJsonObject {
      put("quality", profile.quality)
      put("maxFps", profile.maxFps)
      put("bitrateMode", profile.bitrateMode)
      // parseSettings expects maxBitrateKbps exactly when bitrateMode is "custom", so any mismatch
      // here fails the require below.
      profile.maxBitrateKbps?.let { put("maxBitrateKbps", it) }
      // Width and height are written only as a pair, so parseSettings sees both keys or neither.
      if (maxWidth != null && maxHeight != null) {
        put("maxWidth", maxWidth)
        put("maxHeight", maxHeight)
      }
    }
    // The built settings must read back as the same profile.
    require(parseSettings(settings) == profile)
    return settings
  }

  private fun parseSettings(settings: JsonObject): MediaProfileV2? {
    // Any key outside NumberUtils.policyKeys makes the whole object invalid.
    if (!settings.keys.all { it in NumberUtils.policyKeys }) return null
    val quality = NumberUtils.parseString(settings["quality"])
      ?.takeIf { it in NumberUtils.standardQualities } ?: return null
    val fps = NumberUtils.parseLongInRange(settings["maxFps"], 0L, 1000L)
      ?.toInt()
      ?.takeIf { NumberUtils.isValidFps(it) } ?: return null
    val bitrateMode = NumberUtils.parseString(settings["bitrateMode"])
      ?.takeIf { it in NumberUtils.bitrateModes } ?: return null
    val custom = bitrateMode == "custom"
    // Custom mode must carry maxBitrateKbps and other modes must not; the value must then be
    // between 500 and 1,000,000.
    if (custom != settings.containsKey("maxBitrateKbps")) return null
    val bitrate = if (custom) NumberUtils.parseLongInRange(settings["maxBitrateKbps"], 500L, 1_000_000L)
      ?.toInt() ?: return null else null
    // Either size key causes both to be read, and a missing or out-of-range one returns null; both
    // values are checked against NumberUtils.widthRange.
    val hasSize = settings.containsKey("maxWidth") || settings.containsKey("maxHeight")
    val width = if (hasSize) NumberUtils.parseLongInRange(settings["maxWidth"], NumberUtils.widthRange.first.toLong(), NumberUtils.widthRange.last.toLong())
      ?.toInt() ?: return null else null
    val height = if (hasSize) NumberUtils.parseLongInRange(settings["maxHeight"], NumberUtils.widthRange.first.toLong(), NumberUtils.widthRange.last.toLong())
      ?.toInt() ?: return null else null
    return MediaProfileV2(quality, fps, bitrateMode, bitrate, width, height)
  }
}
