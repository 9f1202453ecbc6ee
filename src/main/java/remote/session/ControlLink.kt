package remote.session

/** RemoteSession's pending control link; it calls none of its members. */
class ControlLink
