/*
 * Groups the enabled and busy flags with photo and dismiss callbacks.
 */
package app.remote.ui

data class RemoteImageActions(
    val enabled: Boolean,
    val busy: Boolean,
    val photo: () -> Unit,
    val dismiss: () -> Unit,
)
