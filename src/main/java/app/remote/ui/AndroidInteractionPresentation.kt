/*
 * Pairs a NoticeStyle layer with a required title, three optional ActionItems and a progress flag
 * that defaults to off.
 */
package app.remote.ui

internal data class AndroidInteractionPresentation(
    val layer: NoticeStyle,
    val title: ActionItem,
    val supportingText: ActionItem? = null,
    val primaryAction: ActionItem? = null,
    val secondaryAction: ActionItem? = null,
    val showIndeterminateProgress: Boolean = false,
)
