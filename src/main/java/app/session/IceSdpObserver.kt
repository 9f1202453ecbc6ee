/*
 * Bridges WebRTC's callback-based set-description and add-candidate results into a suspended
 * coroutine by resuming its continuation.
 */
package app.session

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.AddIceObserver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes [continuation] when a description is set or a candidate is added.
 * Kind 0 only resumes while the continuation is still active.
 */
class IceSdpObserver(
    val continuation: CancellableContinuation<Any>,
    val kind: Int,
) : SdpObserver, AddIceObserver {

    /**
     * Add results check isActive, so a callback that arrives after cancellation is ignored.
     */
    override fun onAddFailure(error: String) {
        if (continuation.isActive) {
            continuation.resumeWithException(IllegalStateException("public-half-trickle-candidate-rejected"))
        }
    }

    override fun onAddSuccess() {
        if (continuation.isActive) continuation.resume(Unit)
    }

    /**
     * Create results never resume the continuation.
     */
    override fun onCreateFailure(error: String) = Unit

    override fun onCreateSuccess(description: SessionDescription) = Unit

    /**
     * Kind 0 reports a fixed message. Other kinds pass WebRTC's error text through and resume even
     * without checking whether the continuation is still active.
     */
    override fun onSetFailure(error: String) {
        when (kind) {
            0 -> if (continuation.isActive) {
                continuation.resumeWithException(IllegalStateException("kernel-description-failed"))
            }
            else -> continuation.resumeWithException(IllegalStateException(error))
        }
    }

    override fun onSetSuccess() {
        when (kind) {
            0 -> if (continuation.isActive) continuation.resume(Unit)
            else -> continuation.resume(Unit)
        }
    }
}
