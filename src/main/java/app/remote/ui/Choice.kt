/*
 * Pairs an option's value with its ActionItem label and enabled flag.
 */
package app.remote.ui

data class Choice(
    val value: Any?,
    val label: ActionItem,
    val enabled: Boolean,
)
