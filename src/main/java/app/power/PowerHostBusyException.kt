package app.power

import com.obdavan.remote.controller.R
import S5.l_2
import app.remote.ui.ResourceString

class PowerHostBusyException(val occupants: List<*>) : IllegalStateException("power-host-busy") {
    /**
     * With no occupants the generic busy message is used; names are joined with an ideographic
     * comma.
     */
    fun getBusyMessage() =
        if (occupants.isNotEmpty()) ResourceString(
            resId = R.string.remote_power_host_busy_details,
            args = l_2.C(occupants.joinToString("\u3001") { app.remote.ui.RemoteDeviceState.displayName(it) })
        )
        else ResourceString(R.string.remote_power_host_busy)
}
