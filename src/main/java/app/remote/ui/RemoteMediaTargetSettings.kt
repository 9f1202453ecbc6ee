/*
 * Immutable set of media target options; data-class equality compares all four fields, and
 * customKbps may be null.
 */
package app.remote.ui

internal data class RemoteMediaTargetSettings(
    val bitrateMode: String,
    val customKbps: Int?,
    val fitScreen: Boolean,
    val box720p: Boolean,
)
