package device

/** A host device as the session and the device rows see it. */
data class DeviceInfo(
    val id: String,
    val name: String?,
    // Only a device that reports itself ready is offered for a session.
    val isReady: Boolean,
)
