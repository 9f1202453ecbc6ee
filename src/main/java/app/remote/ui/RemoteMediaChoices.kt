/*
 * Holds one snapshot of the remote stream's media options. Frame rate, quality, resolution and
 * custom resolution each pair a list of offered entries with the current selection, beside
 * optional notes for frame rate and traffic. As a data class it compares by value and is copied
 * with copy().
 */
package app.remote.ui

/** Media options offered for the remote stream and the current selections. */
internal data class RemoteMediaChoices(
    val v2: Boolean,

    // ── FPS ────────────────────────────────────────────────────────────────────
    val fps: List<Any?>,
    val fpsSelected: Int,
    val requestedFps: Int?,
    val fpsNote: ResourceString?,

    // ── Quality / bitrate ─────────────────────────────────────────────────────
    val quality: List<Any?>,
    val qualitySelected: String,
    val bitrateSelected: String,

    // ── Resolution ────────────────────────────────────────────────────────────
    val resolutions: List<Any?>,
    val resolutionSelected: String?,

    // ── Custom resolution ─────────────────────────────────────────────────────
    val custom: List<Any?>,
    val customSelected: Int?,
    val fitScreen: Boolean?,

    // ── Traffic ──────────────────────────────────────────────────────────────
    val traffic: ResourceString?,
) {
    companion object
}
