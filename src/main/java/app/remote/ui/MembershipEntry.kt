/*
 * Groups one membership kind with its badge, optional detail and account-action text.
 */
package app.remote.ui

data class MembershipEntry(
    val kind: MembershipKind,
    val badge: ResourceString,
    val detail: LabelProvider?,
    val accountAction: ResourceString,
)
