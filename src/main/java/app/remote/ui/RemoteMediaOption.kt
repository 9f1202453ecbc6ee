/*
 * Holds one selectable option: a value, its label, an enabled flag and an optional badge.
 */
package app.remote.ui

data class RemoteMediaOption(
    val value: Any?,
    val label: ActionItem,
    val enabled: Boolean,
    val badge: ActionItem?,
)
