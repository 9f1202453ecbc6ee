package remote.session

/** Registry slot that RemoteSession holds; nothing in the first commit reads or writes it yet. */
internal class SessionRegistry
