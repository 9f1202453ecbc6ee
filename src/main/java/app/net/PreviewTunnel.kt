/*
 * Moves one tunneled TCP connection through the phases OPENING, AWAITING_REPLY, FORWARDING and
 * ENDED, all guarded by lock. The data channel (channelOpen) and the open event (onChannelOpen)
 * may arrive in either order, and whichever comes second sends the JSON handshake. awaitOpen
 * blocks its caller until the phase becomes FORWARDING or 12 seconds pass. forwardBytes then sends
 * data in chunks with backpressure. fail ends the tunnel once, wakes any waiters, closes the
 * channel and reports the reason.
 */
package app.net

import app.remote.ui.ControllerFunctionAdapter
import app.session.DataChannel
import app.session.PreviewMessages

/** Drives one tunneled TCP connection's lifecycle over its data channel. */
internal class PreviewTunnel(
    private val port: Int,
    val onReady: (ByteArray) -> Boolean,
    private val onClosed: ControllerFunctionAdapter,
) {
    /**
     * Guards phase, pendingOpen and backpressured; awaitOpen and forwardBytes wait on it, and
     * fail's notifyAll wakes them.
     */
    val lock = Object()
    var phase = TunnelPhase.OPENING
    @Volatile private var channel: DataChannel? = null
    private var pendingOpen = false
    private var backpressured = false

    /** Blocks until forwarding starts, or the open fails or times out. */
    fun awaitOpen(): Boolean {
        val deadline = System.nanoTime() + 12_000L * 1_000_000L
        synchronized(lock) {
            while (phase == TunnelPhase.OPENING || phase == TunnelPhase.AWAITING_REPLY) {
                val remainingMs = (deadline - System.nanoTime()) / 1_000_000L
                if (remainingMs <= 0L) break
                // Waits in slices of at most 250 ms so the deadline is rechecked; with 900 ms left
                // it waits 250.
                lock.wait(remainingMs.coerceAtMost(250L))
            }
            if (phase == TunnelPhase.FORWARDING) return true
        }
        // Reached on timeout or when the phase is already ENDED; in the latter case fail returns
        // at once.
        fail("open-timeout")
        return false
    }

    fun channelOpen(value: DataChannel) {
        val action = synchronized(lock) {
            channel = value
            when {
                // A channel that arrives after the tunnel ended is closed rather than kept.
                phase == TunnelPhase.ENDED -> TunnelOpenAction.CLOSE
                // The open event came before the channel, so the handshake that onChannelOpen
                // deferred is sent now.
                pendingOpen -> TunnelOpenAction.HANDSHAKE
                else -> TunnelOpenAction.NONE
            }
        }
        when (action) {
            TunnelOpenAction.CLOSE -> value.close()
            TunnelOpenAction.HANDSHAKE -> sendHandshake()
            TunnelOpenAction.NONE -> Unit
        }
    }

    fun onChannelOpen() {
        val send = synchronized(lock) {
            if (phase != TunnelPhase.OPENING) return
            if (channel == null) {
                // Records the early event so that channelOpen sends the handshake once the channel
                // is set.
                pendingOpen = true
                return
            }
            true
        }
        if (send) sendHandshake()
    }

    fun sendHandshake() {
        val value = channel ?: return
        synchronized(lock) {
            // Checking the phase under the lock lets the handshake go out at most once, even if
            // both callers race.
            if (phase != TunnelPhase.OPENING) return
            phase = TunnelPhase.AWAITING_REPLY
            pendingOpen = false
        }
        require(PreviewMessages.isValidPort(port)) { "preview-port-invalid" }
        val message = "{\"v\":1,\"port\":$port}".toByteArray(Charsets.UTF_8)
        if (!value.sendBytes(false, message)) fail("channel-send-failed")
    }

    /** Sends the first [count] bytes of [bs] in binary chunks of at most 16 KB, pausing while the channel buffer is full. */
    fun forwardBytes(count: Int, bs: ByteArray): Boolean {
        var offset = 0
        while (offset < count) {
            val value = channel ?: return false
            while (true) {
                val buffered = synchronized(value.lock) {
                    if (value.closed) 0L else value.channel.bufferedAmount()
                }
                val wait = synchronized(lock) {
                    if (phase != TunnelPhase.FORWARDING) return false
                    // Hysteresis: once paused, sending resumes only below 256 KB buffered;
                    // otherwise it pauses above 1 MB. At 600 KB a paused tunnel keeps waiting and
                    // an unpaused one sends.
                    backpressured = when {
                        !(backpressured).let { it } -> backpressured
                        buffered < 256 * 1024L -> false
                        else -> backpressured
                    }
                    if (!(backpressured).let { it }) {
                        backpressured = buffered > 1024 * 1024L
                    }
                    if (backpressured) {
                        lock.wait(50)
                        true
                    } else {
                        false
                    }
                }
                if (!wait) break
            }
            // With count 40,000 the chunks are 0–16,384, 16,384–32,768 and 32,768–40,000.
            val end = minOf(offset + 16 * 1024, count)
            val sender = channel ?: return false
            if (!sender.sendBytes(true, bs.copyOfRange(offset, end))) {
                fail("channel-send-failed")
                return false
            }
            offset = end
        }
        // Returns false if the tunnel ended while the last chunk was sent.
        return synchronized(lock) { phase != TunnelPhase.ENDED }
    }

    fun fail(reason: String) {
        synchronized(lock) {
            if (phase == TunnelPhase.ENDED) return
            phase = TunnelPhase.ENDED
            lock.notifyAll()
        }
        channel?.close()
        // An exception from the callback is swallowed so that fail always completes.
        runCatching { onClosed(reason) }
    }

    private companion object
}

private enum class TunnelOpenAction { CLOSE, HANDSHAKE, NONE }
