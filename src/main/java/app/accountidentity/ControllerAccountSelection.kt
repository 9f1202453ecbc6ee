/*
 * Snapshot of a chosen account: its key, resolved identity and legacy flag.
 */
package app.accountidentity

import com.obdavan.remote.controller.discovery.DeviceIdentityPublic

data class ControllerAccountSelection(
    val accountKey: String,
    val identity: DeviceIdentityPublic,
    val usesUnassignedLegacy: Boolean,
)
