package remote.session

/** A paired device in the map handed to RemoteSession; RemoteSession reads none of its members. */
class PairedDevice
