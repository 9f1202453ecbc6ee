package desktop

import app.session.MediaProfileV2
import app.session.Permit
import app.session.SessionController
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import remote.session.RemoteSession
import remote.session.startSessionSuspend
import remote.session.startSessionSuspendV2

/**
 * The desktop stream of a RemoteSession's kernel session: its active handle, and the media start
 * for that handle. The token is the connection generation the start belongs to; the phase change
 * is applied only while that generation is still current.
 */
internal class DesktopSession(private val client: RemoteSession, private val session: SessionController) {
    fun activeHandle(): Permit? = session.activeHandle

    suspend fun startMedia(handle: Permit, profile: RemoteMediaProfile, token: Long) =
        startSessionSuspend(client, session, handle, profile, token)

    suspend fun startMedia(handle: Permit, profile: MediaProfileV2, token: Long) =
        startSessionSuspendV2(client, session, handle, profile, token)
}
