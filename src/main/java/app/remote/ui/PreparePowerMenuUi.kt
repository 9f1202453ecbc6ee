/*
 * Groups a power menu's enabled and open flags, its rows and its four event callbacks.
 */
package app.remote.ui

data class PreparePowerMenuUi(
    val enabled: Boolean,
    val open: Boolean,
    val rows: List<Any?>,
    val onOpen: () -> Unit,
    val onDismiss: () -> Unit,
    val onRetry: () -> Unit,
    val onAction: (Any?) -> Unit,
)
