package app.remote.ui

import org.webrtc.PeerConnection
import remote.session.RemoteSession

/**
 * The connection that a drag was started on (ConnectionRetryCoroutine2 compares it by identity): the session's peer
 * connection, which each connect replaces.
 */
fun RemoteSession.activeConnection(): PeerConnection? = connection

/** The failure texts that the controller keeps beside its status line. */
internal object ActionItemFactory {
    /** [label] and a readable reason for [error] (ErrorMessages.formatUserError). */
    fun fromError(label: String, error: Throwable): ActionItem = LiteralText(ErrorMessages.formatUserError(label, error))
}
