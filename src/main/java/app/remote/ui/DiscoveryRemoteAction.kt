package app.remote.ui

/** A remote power action a host offers, by its wire name ("restart" or "shutdown"). */
typealias DiscoveryRemoteAction = String
