package remote.capture

/** RemoteSession's LAN frame monitor; it calls none of its members. */
class LanFrameMonitor
