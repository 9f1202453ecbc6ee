package coordinator

/** RemoteSession's session coordinator; it calls none of its members. */
class SessionCoordinator
