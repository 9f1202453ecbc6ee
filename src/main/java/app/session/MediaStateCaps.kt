/*
 * Groups an optional display rate, nullable fps and bitrate-mode lists, and capability flags.
 */
package app.session

data class MediaStateCaps(
    val displayHz: Int?,
    val fps: List<Int?>,
    val bitrateModes: List<String?>,
    val rasterBox: Boolean,
    val adaptive: Boolean,
    val pasteAuto: Boolean,
    val feedback: Boolean,
    val displays: Boolean,
)
