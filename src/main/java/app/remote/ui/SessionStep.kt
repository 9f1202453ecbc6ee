package app.remote.ui

import lan.ControllerLanSession
import remote.session.RemoteSession

/**
 * A step of the session check (ControllerTaskLambda kind 1) run while the session is still current.
 * Kind 9 answers whether [lan] is the LAN session of host [target] and still authorized; what the original step did
 * beyond that check is not known (a guess).
 */
internal class SessionStep(
    private val session: RemoteSession,
    private val lan: ControllerLanSession?,
    private val target: String?,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
    private val kind: Int,
) {
    fun run(): Any? = when (kind) {
        9 -> lan != null && (target == null || lan.hostDeviceId == target) &&
            session.currentLanSession() === lan && ControllerLanSession.isAuthorizedSession(lan)
        else -> Unit
    }
}
