package remote.session

/**
 * The tap that starts a connect: its route, the time of the tap, the network route and the attempt id. It stamps
 * each connect-stage event with them (TapRouteTracker).
 */
class SelectionSource(
    val route: String,
    val tappedAtMs: Long,
    val networkRoute: String,
    val attempt: String,
) {
    /** [elapsedRealtimeMs] is when the stage happened; the event carries the time since the tap. */
    fun createEvent(stage: ConnectionStage, status: StageStatus, elapsedRealtimeMs: Long, terminalCode: String?): ConnectionStageEvent =
        ConnectionStageEvent(
            elapsedMs = elapsedRealtimeMs - tappedAtMs,
            stage = stage.name.lowercase(),
            state = status.name.lowercase(),
            attempt = attempt,
            route = route,
            networkRoute = networkRoute,
            terminalCode = terminalCode,
        )
}
