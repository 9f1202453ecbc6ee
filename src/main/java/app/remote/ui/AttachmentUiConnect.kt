@file:JvmName("AttachmentUiKt")
@file:JvmMultifileClass

package app.remote.ui

/**
 * Whether no listed route reaches [device] now: it is neither connectable on the LAN nor online through the relay,
 * and no session with it is live (ConnectionGate refreshes, or refuses the tap, before it opens such a host).
 */
fun isNonLocalConnection(device: DiscoveredDeviceUi): Boolean =
    !device.connectionReady && !device.publicConnectionReady && !device.sessionReady
