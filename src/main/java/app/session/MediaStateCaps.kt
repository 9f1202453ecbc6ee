package app.session

/**
 * The fps and bitrateModes lists may hold null entries; displayHz may be absent.
 */
data class MediaStateCaps(
    val displayHz: Int?,
    val fps: ArrayList<Int?>,
    val bitrateModes: ArrayList<String?>,
    val rasterBox: Boolean,
    val adaptive: Boolean,
    val pasteAuto: Boolean,
    val feedback: Boolean,
    val displays: Boolean,
)
