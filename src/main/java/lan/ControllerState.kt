package lan

import remote.session.RemoteSession

/**
 * The LAN side of the controller as a capture job checks it: the RemoteSession it drives and the LAN connection
 * (grant) that session uses now.
 */
class ControllerState(private val session: RemoteSession) {
    fun remoteSession(): RemoteSession = session

    fun currentConnection(): ControllerLanSession? = session.currentLanSession()
}
