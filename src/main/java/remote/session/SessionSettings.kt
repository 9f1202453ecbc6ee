package remote.session

/** Session settings handed to RemoteSession; it reads none of them yet. */
class SessionSettings
