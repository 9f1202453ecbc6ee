package app.session

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes [continuation] from WebRTC callbacks.
 * Kind 0 waits for an offer while the continuation is still active, kind 1 waits for
 * a created description, any other kind waits for a description to be set.
 */
class SdpResumer(
    val continuation: CancellableContinuation<Any>,
    val kind: Int,
) : SdpObserver {

    override fun onCreateFailure(error: String) {
        when (kind) {
            0 -> if (continuation.isActive) {
                continuation.resumeWithException(IllegalStateException("kernel-offer-failed"))
            }
            1 -> continuation.resumeWithException(IllegalStateException(error))
            else -> Unit
        }
    }

    override fun onCreateSuccess(description: SessionDescription) {
        when (kind) {
            0 -> if (continuation.isActive) continuation.resume(description)
            1 -> continuation.resume(description)
            else -> Unit
        }
    }

    override fun onSetFailure(error: String) {
        when (kind) {
            0, 1 -> Unit
            else -> continuation.resumeWithException(IllegalStateException(error))
        }
    }

    override fun onSetSuccess() {
        when (kind) {
            0, 1 -> Unit
            else -> continuation.resume(Unit)
        }
    }
}
