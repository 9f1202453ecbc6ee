package remote.session

/** A session record in the one line form that RemoteSession's request sender takes. */
typealias UnifiedHostRequest = String
