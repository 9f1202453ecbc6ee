package app.remote.ui

/** Names of the devices that hold a remote host. */
object RemoteDeviceState {
    /** The name shown for one occupant of a busy host: the occupant's own text. */
    @JvmStatic
    fun displayName(occupant: Any?): String = occupant.toString()
}
