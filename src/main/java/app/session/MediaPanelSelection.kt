/*
 * Holds a saved frame rate, named per-controller limits and optional display Hz.
 */
package app.session

data class MediaPanelSelection(
    val savedFps: Int,
    val controllerLimits: List<Pair<String, Int?>>,
    val controllerDisplayHz: Int?,
)
