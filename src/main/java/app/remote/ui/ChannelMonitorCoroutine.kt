/*
 * Runs one of two actions on the session controller, chosen by requestKind: dispose, or open a
 * channel with the current lease.
 */
package app.remote.ui

import app.session.SessionController

class ChannelMonitorCoroutine(
    private val requestKind: Int,
    private val reconnect: SessionController
) {
    suspend fun run(): Any {
        when (requestKind) {
            // Kinds 0 and 1 dispose and return Unit. Every other kind opens the channel and
            // returns true.
            0, 1 -> { reconnect.dispose(); return Unit }
        }
        val lease = reconnect.leaseMillis
        // Not allowed after the kernel channel was lost
        val allowSkip = reconnect.lastDisposeReason != "kernel-channel-lost"
        reconnect.openChannel(lease, allowSkip)
        return true
    }
}
