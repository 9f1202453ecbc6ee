package app.remote.ui

/** The name that ComputerKey, Shortcut and the stream start give a connection's input target (ConnectionState.sessionInfo). */
typealias ControllerSession = RemoteInputTarget
