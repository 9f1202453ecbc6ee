/*
 * Both functions start a media session for one permit. Each first requires the permit to be the
 * session's active handle and unexpired, then sends the media profile through the session's media
 * source. If the send throws, they reset the session state under the client's state lock and
 * rethrow the same error. On success they enter the Starting phase under the lock and reset the
 * media state: a screen-share profile selects Sharpness and any other selects Motion, and the
 * adapted hint, fallback flag and delivery trace are cleared. The two functions differ in the
 * profile type, the send call and the remote flag passed to resetState.
 */
package remote.session

import app.session.MediaProfileV2
import app.session.Permit
import app.session.SessionController
import com.obdavan.remote.controller.remote.RemoteMediaProfile

internal suspend fun startSessionSuspend(
    client: RemoteSession,
    session: SessionController,
    ticket: Permit,
    profile: RemoteMediaProfile,
    timeoutMillis: Long,
) {
    // Identity comparison: an equal but different Permit object fails this check, and nothing is
    // sent.
    check(session.activeHandle === ticket && !ticket.isExpired)
    try {
        session.requireMediaSource().sendMediaProfile(ticket, profile)
    } catch (error: Throwable) {
        // The reset runs only through runIfCurrent within timeoutMillis; the original error is
        // rethrown whatever the reset does.
        client.stateLock.runIfCurrent(timeoutMillis) {
            resetState(session, remote = false, ticket = ticket)
        }
        throw error
    }
    // A null result from runIfCurrent makes checkNotNull throw IllegalStateException.
    checkNotNull(
        client.stateLock.runIfCurrent(timeoutMillis) {
            // If session control was replaced, the aborted callback throws IllegalStateException
            // instead of applying the update.
            session.enterPhase(ticket, SessionPhase.Starting, aborted = {
                error("WebRTC session control was replaced while starting.")
            }) {
                update {
                    copy(
                        media = media.copy(
                            videoPreference = if (profile.screenShare) {
                                PublicVideoPreference.Sharpness
                            } else {
                                PublicVideoPreference.Motion
                            },
                            adaptedContentHint = null,
                            fallbackActive = false,
                            deliveryTrace = emptyList(),
                        ),
                    )
                }
            }
        },
    )
}

internal suspend fun startSessionSuspendV2(
    client: RemoteSession,
    session: SessionController,
    ticket: Permit,
    profile: MediaProfileV2,
    timeoutMillis: Long,
) {
    // Same precondition as the V1 path: the permit must be the active handle by identity and
    // unexpired.
    check(session.activeHandle === ticket && !ticket.isExpired)
    try {
        session.requireMediaSource().sendMediaProfileV2(ticket, profile)
    } catch (error: Throwable) {
        client.stateLock.runIfCurrent(timeoutMillis) {
            resetState(session, remote = true, ticket = ticket)
        }
        throw error
    }
    checkNotNull(
        client.stateLock.runIfCurrent(timeoutMillis) {
            session.enterPhase(ticket, SessionPhase.Starting, aborted = {
                error("WebRTC session control was replaced while starting.")
            }) {
                update {
                    copy(
                        media = media.copy(
                            videoPreference = if (profile.screenShare) {
                                PublicVideoPreference.Sharpness
                            } else {
                                PublicVideoPreference.Motion
                            },
                            adaptedContentHint = null,
                            fallbackActive = false,
                            deliveryTrace = emptyList(),
                        ),
                    )
                }
            }
        },
    )
}
