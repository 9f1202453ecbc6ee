package remote.session

/** Where RemoteSession hands its connect-stage events (TapRouteTracker's sink). */
typealias JsonStore = (ConnectionStageEvent) -> Unit
