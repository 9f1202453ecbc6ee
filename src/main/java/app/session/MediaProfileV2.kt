/*
 * Immutable media settings: quality, fps cap, bitrate mode and optional caps.
 */
package app.session

data class MediaProfileV2(
    val quality: String,
    val maxFps: Int,
    val bitrateMode: String,
    val maxBitrateKbps: Int?,
    val maxWidth: Int?,
    val maxHeight: Int?,
)
