/*
 * Pairs a benefit's label with its free-tier text and a pro-only flag.
 */
package app.remote.ui

data class MembershipBenefit(
    val label: LabelProvider,
    val free: LabelProvider,
    val proOnly: Boolean,
)
