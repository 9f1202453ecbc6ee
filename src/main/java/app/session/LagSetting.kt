/*
 * Holds an optional frame rate and a high-quality flag as one value.
 */
package app.session

internal data class LagSetting(
    val fps: Int?,
    val highQuality: Boolean,
)
