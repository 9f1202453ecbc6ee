/*
 * Combines a media state with an optional panel selection.
 */
package app.session

data class MediaPanelStatus(
    val state: MediaState,
    val selection: MediaPanelSelection?,
)
