/*
 * Holds which device tasks are enabled, readiness, and a blocking reason.
 */
package app.remote.ui

data class DeviceTaskAvailability(
    val desktopEnabled: Boolean,
    val filesEnabled: Boolean = false,
    val blockedReason: ActionItem?,
    val ready: Boolean,
)
