/*
 * Groups seven display strings; only sendingPercent and error may be null.
 */
package app.remote.ui

internal data class RemoteImagePanelLabels(
    val preview: String,
    val replace: String,
    val close: String,
    val sending: String,
    val sendingPercent: String?,
    val pasteComputer: String,
    val error: String?,
)
