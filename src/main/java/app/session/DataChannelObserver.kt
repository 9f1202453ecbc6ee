/*
 * Reacts to WebRTC data-channel callbacks for a preview tunnel and drives the tunnel's phase from
 * the messages it receives. Buffer changes and phase transitions wake waiters on the tunnel's
 * lock, and state changes are handed to the controller's coroutine scope. Each incoming message is
 * size-checked, copied, then dispatched on the phase read under the lock.
 */
package app.session

import app.net.PreviewTunnel
import app.net.TunnelPhase
import kotlinx.coroutines.launch
import org.webrtc.DataChannel

internal class DataChannelObserver(
    private val session: PreviewTunnel,
    private val host: RemoteSessionController,
    private val channel: DataChannel,
    private val transport: DataChannelSender,
) : DataChannel.Observer {
    override fun onBufferedAmountChange(previousAmount: Long) {
        // Wake anything waiting on the tunnel's lock.
        synchronized(session.lock) {
            (session.lock as Object).notifyAll()
        }
    }

    override fun onStateChange() {
        host.scope.launch {
            host.checkChannelState(channel, transport, session)
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        // Empty messages and anything over 64 KiB close the channel instead of being processed, so
        // 65,537 bytes is rejected.
        if (buffer.data.remaining() !in 1..65_536) {
            host.scope.launch { channel.close() }
            return
        }
        val message = ByteArray(buffer.data.remaining()).also(buffer.data::get)
        // The phase is snapshotted under the lock, and the reply branch rechecks it before moving
        // to FORWARDING, so a concurrent change to ENDED is not overwritten.
        val phase = synchronized(session.lock) { session.phase }
        when (phase) {
            TunnelPhase.AWAITING_REPLY ->
                if (!buffer.binary) {
                    when (val reply = runCatching { PreviewMessages.parseOpenReply(message) }.getOrNull()) {
                        ResultCheck -> synchronized(session.lock) {
                            if (session.phase == TunnelPhase.AWAITING_REPLY) {
                                session.phase = TunnelPhase.FORWARDING
                                (session.lock as Object).notifyAll()
                            }
                        }
                        is RefusedResult -> session.fail(reply.code)
                        null -> session.fail("protocol")
                    }
                } else {
                    session.fail("protocol")
                }
            TunnelPhase.FORWARDING ->
                if (buffer.binary) {
                    // When onReady returns false, the tunnel fails with local-closed.
                    if (!session.onReady(message)) session.fail("local-closed")
                } else {
                    session.fail(runCatching { PreviewMessages.parseStreamText(message) }.getOrDefault("protocol"))
                }
            TunnelPhase.ENDED -> Unit
            TunnelPhase.OPENING -> session.fail("protocol")
        }
    }
}
