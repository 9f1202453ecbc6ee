package app.remote.ui

/**
 * Membership page heading: an action item as title, a text resource as subtitle.
 */
data class MembershipPageHeading(
    val title: ActionItem,
    val subtitle: TextRes,
)
