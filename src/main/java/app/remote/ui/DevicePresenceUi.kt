/*
 * Holds one route entry's kind, label and description for display.
 */
package app.remote.ui

data class DevicePresenceUi(
    val kind: RouteType,
    val label: String,
    val description: String,
)
