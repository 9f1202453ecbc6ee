package remote.session

/** RemoteSession's input state; it reads none of its members. */
class InputState
