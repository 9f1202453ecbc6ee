package session

import kotlinx.coroutines.CancellationException
import remote.session.RemoteSession

/** What a session check does once the session it was started for has been replaced. */
internal class SessionCallback(
    private val kind: Int,
    private val session: RemoteSession,
) {
    /**
     * Kind 3 (the only one called) cancels the caller, as a stale peer cancels the half-trickle flow; this mirrors
     * that rule and is a guess. Other kinds return Unit.
     */
    fun run(): Any? {
        if (kind == 3) throw CancellationException("remote-session-stale:generation=${session.generation.get()}")
        return Unit
    }
}
