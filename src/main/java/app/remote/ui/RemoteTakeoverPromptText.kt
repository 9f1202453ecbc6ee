/*
 * Bundles a takeover prompt's title with its message, dismiss and confirm text resources.
 */
package app.remote.ui

data class RemoteTakeoverPromptText(
    val title: app.remote.ui.RemoteTakeoverPromptTitle,
    val message: TextRes,
    val dismiss: TextRes,
    val confirm: TextRes
)
