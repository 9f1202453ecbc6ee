/*
 * Holds one display row: title, value and whether it is highlighted.
 */
package app.remote.ui

data class ReferralEntryRow(
    val title: LabelProvider,
    val value: LabelProvider,
    val highlighted: Boolean
)
