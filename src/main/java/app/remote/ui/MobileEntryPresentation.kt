/*
 * Groups what one controller phase displays: a title, supporting text, an optional primary action
 * and optional status text.
 */
package app.remote.ui

internal data class MobileEntryPresentation(
    val phase: ControllerPhase,
    val title: ActionItem,
    val supportingText: ActionItem,
    val primaryAction: ActionItem?,
    val statusText: TextRes?
)
