package app.network

/** The name NetworkRouter gives the route of the latest request: the same states NetworkMonitor reports. */
typealias RouteState = app.session.RouteState
