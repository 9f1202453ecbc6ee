package remote.profile

/** The LAN media authorization profile that RemoteSession.connectLan checks by identity. */
class RemoteProfile
