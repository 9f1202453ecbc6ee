package remote.session

/**
 * The LAN fallback of a pointer move (sendCommand runs it when no control channel is open and the session is not
 * public): posts the position to the LAN host's pointer path for the selected source, as RemotePointerClick does for
 * a click. The last argument is the suspend lambda's completion in the callers' form; it is always null and unused.
 */
class PointerMoveAction(
    private val session: RemoteSession,
    private val x: Double,
    private val y: Double,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        session.config.postCommand(
            session.requireLanSession(),
            "/v1/remote/input/pointer",
            session.currentCaptureSource().id,
            RemoteSession.pointerPayload(x, y),
        )
    }
}
