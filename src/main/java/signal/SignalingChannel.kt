package signal

/** The signaling channel handed to RemoteSession; RemoteSession calls none of its members. */
class SignalingChannel
