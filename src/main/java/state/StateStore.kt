package state

/** The state store handed to RemoteSession; RemoteSession calls none of its members. */
class StateStore
