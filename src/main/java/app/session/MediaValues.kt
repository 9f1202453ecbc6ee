package app.session

/**
 * Small value types of the media-state and tunables parsers (NumberUtils, TunablesParser, StatusMapper).
 */

/** What the controller last asked the host for; width and height are set together or not at all. */
data class MediaStateRequest(
    val quality: String,
    val maxFps: Int,
    val maxWidth: Int?,
    val maxHeight: Int?,
    val bitrateMode: String?,
    val maxBitrateKbps: Int?,
)

/** What the host's encoder applied; codec is "h264", "h265" or null. */
data class MediaStateApplied(
    val width: Int?,
    val height: Int?,
    val appliedMaxFps: Int?,
    val encoderFps: Int?,
    val bitrateCapKbps: Int?,
    val codec: String?,
)

/** Result of a strict integer parse: a value (JSON null gives a null value) or [Unset]. */
sealed class Parsed

data class IntValue(val value: Int?) : Parsed()

object Unset : Parsed()

/** Quality label and fps to fall back to when the ceiling drops. */
data class Downscale(val quality: String, val fps: Int)

data class Size2(val width: Int, val height: Int)

/** Bounds, rounding and default of one adaptive tunable. */
data class TunableSpec(val min: Double, val max: Double, val rounded: Boolean, val default: Double)

/** A feature's status reply: whether it is on, and its [Notice]. */
data class Reply(val enabled: Boolean, val status: Notice)
