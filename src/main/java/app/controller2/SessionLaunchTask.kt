package app.controller2

import app.session.ConnectionSession
import app.session.MediaStateLoop
import app.session.SessionController
import kotlinx.coroutines.CoroutineScope

/**
 * The kernel session's job (kind 25, the only kind its callers use), started once session-init is sent: while
 * [session] is still the connect in progress, the media source reads the session's broker signalling for the
 * session's permit (MediaStateLoop.startupLoop: lease renewals, the broker's close and errors). That this kind is
 * the signalling run is a guess: it is the one per-session job that nothing else starts.
 */
internal class SessionLaunchTask(
    private val controller: SessionController,
    private val session: ConnectionSession,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    init {
        require(kind == 25) { "unknown task kind $kind" }
    }

    override suspend fun invoke(scope: CoroutineScope) {
        controller.requireCurrent(session)
        val permit = controller.currentPermit() ?: return
        MediaStateLoop(controller.requireMediaSource(), permit).startupLoop()
    }
}
