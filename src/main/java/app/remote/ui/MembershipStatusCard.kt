package app.remote.ui

/** Rows of the membership status card. */
data class MembershipStatusCard(
    val plan: TextRes,
    val state: ActionItem,
    val until: DateTimeItem?,
    val renewal: ActionItem?,
    val due: Boolean,
    val billingRetry: Boolean,
)
