/*
 * Pairs a quality label with a frame rate as an immutable value.
 */
package app.session

data class LanCeilingNotice(
    val quality: String,
    val fps: Int,
)
