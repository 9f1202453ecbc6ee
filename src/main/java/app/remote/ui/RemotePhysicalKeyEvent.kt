/*
 * Describes one physical key event by code, action and repeat flag.
 */
package app.remote.ui

internal data class RemotePhysicalKeyEvent(
    val code: String,
    val action: String,
    val repeat: Boolean,
)
