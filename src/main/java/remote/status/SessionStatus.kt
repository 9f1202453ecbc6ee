package remote.status

/** The last public session status RemoteSession saw; it reads none of its members. */
class SessionStatus
