package app.session

/**
 * The media-profile values that session-init accepts (StartSessionContinuation). The sets are guesses from the
 * quality names and frame rates the app uses elsewhere (PlanCatalog.qualityResolutions, NumberUtils).
 */
internal object GestureType {
    val supportedQualities = setOf("auto", "smooth", "clear", "adaptive", "1080p", "2k", "4k")
    val supportedFps = NumberUtils.fpsValues.toSet()

    /** Sent unchanged; "1080p" is sent as itself and every other quality as "auto". */
    val passthroughQualities = setOf("2k", "4k")
}
