package remote.session

/** A traced source switch request: identifies the switch whose steps SourceSwitchTracker times. */
data class SwitchRequest(val traceId: String)
