package app.remote.ui

/** One row of the membership benefits list (PlanHelper.buildOptions): what the plan gives, its detail, and whether it is included. */
data class PlanRow(
    val label: LabelProvider,
    val detail: LabelProvider,
    val included: Boolean,
)
