/*
 * Signals that the power host is busy and builds a localized message, listing the occupants'
 * display names joined by an ideographic comma when there are any.
 */
package app.power

import com.obdavan.remote.controller.R
import app.remote.ui.ResourceString

class PowerHostBusyException(val occupants: List<*>) : IllegalStateException("power-host-busy") {
    fun getBusyMessage() =
        if (occupants.isNotEmpty()) ResourceString(
            id = R.string.remote_power_host_busy_details,
            arguments = listOf(occupants.joinToString("\u3001") { app.remote.ui.RemoteDeviceState.displayName(it) })
        )
        else ResourceString(R.string.remote_power_host_busy)
}
