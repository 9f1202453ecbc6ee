/*
 * Three extension functions act on remote-session events only if they still match the current
 * generation (frameTick) and session, and otherwise return silently. The first confirms the
 * client's session id, then recovers the session and starts capture. The second records a takeover
 * notice after stopping the controller session. The third validates a lease renewal under the
 * permit's lock before replacing the lease.
 */
package app.remote.ui

import android.os.SystemClock
import app.session.Lease
import app.session.Permit
import com.obdavan.remote.controller.ControllerViewModel
import java.time.Instant

internal suspend fun ControllerViewModel.verifyAndClearPendingRequest(
    generation: Long,
    sessionKey: String,
    hostDeviceId: String,
    sessionId: String,
) {
    if (this.frameTick != generation) return
    if (currentSessionId() != sessionKey || uiState.value.liveSessionHostId != hostDeviceId) return
    // The client's session id is read under its stateLock, so the comparison uses a value taken
    // while that lock is held.
    val confirmed = synchronized(remoteClient.stateLock) {
        remoteClient.sessionId == sessionId
    }
    if (confirmed) {
        tryRecoverSession(resetBackoff = true)
        // Recovery runs first, and capture starts only if a handle exists afterwards.
        if (activeSession.handle == null) {
            return
        } else {
            startCapture()
        }
    }
}

internal suspend fun ControllerViewModel.notifyRemoteTakenOver(
    generation: Long,
    sessionKey: String,
    hostDeviceId: String,
    sourceDeviceName: String,
) {
    if (this.frameTick != generation) return
    if (currentSessionId() != sessionKey) return
    val flags = reconnectFlags
    val state = uiState
    val current = state.value
    // The event applies if the host is either the live session host or the current connection
    // target.
    if (current.liveSessionHostId != hostDeviceId && current.connectionTargetId != hostDeviceId) {
        return
    }
    flags.reconnectPending = true
    flags.reconnectAllowed = false
    stopControllerSession()
    flags.reconnectPending = true
    flags.reconnectAllowed = false
    state.value = state.value.copy(
        remoteTakenOverNotice = RemoteTakenOverNotice(
            hostDeviceId = hostDeviceId,
            sourceDeviceName = sourceDeviceName,
        ),
        diagnostic = "\u8fdc\u7a0b\u5df2\u65ad\u5f00",
    )
}

internal suspend fun KernelRtcController.renewKernelLease(
    permit: Permit,
    sequence: Long,
    previousExpires: Instant,
    expires: Instant,
) {
    if (!isCurrent(permit)) {
        throw IllegalStateException("kernel-renewal-retired")
    }
    val nowWall = Instant.now()
    val nowElapsed = SystemClock.elapsedRealtime()
    synchronized(permit) {
        val current = permit.lease
        // The TTL comes from the wall clock, and the deadline is kept on the elapsedRealtime
        // clock. For example, expires 60 s ahead gives ttlMs 60000 and nextDeadline = nowElapsed +
        // 60000. Math.addExact throws on overflow.
        val ttlMs = expires.toEpochMilli() - nowWall.toEpochMilli()
        val nextDeadline = Math.addExact(nowElapsed, ttlMs)
        // The renewal must directly follow the current lease and extend it.
        require(
            nowElapsed < current.deadline &&
                sequence == current.sequence + 1L &&
                previousExpires == current.expires &&
                expires.isAfter(current.expires) &&
                ttlMs in 1L..<900_001L &&
                nextDeadline > current.deadline,
        )
        permit.lease = Lease(sequence, nextDeadline, expires)
    }
    // The observable state is updated outside the lock, only after the lease has been replaced.
    sessionState.value = sessionState.value.copy(leaseSequence = sequence)
}
