/*
 * Bridges WebRTC data-channel callbacks into the session by launching each piece of work on the
 * session's coroutine scope. Every observer carries the permit it was created with. State changes
 * are acted on only while that permit matches the session's current one. An open channel gets
 * capabilities, a viewport restart when the session is running, and then the latest sample.
 * Incoming text is copied and handed to ControlMessageHandler, while oversized or binary frames
 * are answered with an error.
 */
package app.session

import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.webrtc.DataChannel

class DataChannelObserver4(
    private val session: RemoteSessionController,
    private val permit: Permit,
    private val channel: DataChannel,
) : DataChannel.Observer {
    /**
     * Each buffered-amount change triggers another attempt to send the latest sample on this
     * channel with this observer's permit.
     */
    override fun onBufferedAmountChange(previousAmount: Long) {
        val runtime = session
        runtime.scope.launch { runtime.sendLatestSample(channel, permit) }
    }

    override fun onStateChange() {
        val runtime = session
        runtime.scope.launch {
            // Events arriving under a permit other than the session's current one are ignored
            // entirely.
            if (permit != runtime.permit) return@launch
            if (channel.state() != DataChannel.State.OPEN) {
                sendError("Control channel closed.", runtime.streamOpen)
                runtime.close(false)
            } else {
                runtime.sendCapabilities(channel, permit)
                if (runtime.running) runtime.sendRestartViewport(channel, permit)
                // Launched as a child coroutine, so the sample send starts only after the
                // capabilities and restart sends above have been issued.
                launch { runtime.sendLatestSample(channel, permit) }
            }
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        val runtime = session
        val scope = runtime.scope
        val activePermit = permit
        // Binary frames are rejected at any size, and text frames over 16,384 bytes are rejected
        // too; for example, a 20,000-byte text frame is rejected.
        if (buffer.binary || buffer.data.remaining() > 16_384) {
            scope.launch {
                // The session is closed only when the capped error send reports true.
                if (sendErrorCapped(
                        channel,
                        Json.encodeToString(ErrorResponse("Control message rejected.")).encodeToByteArray()
                    )
                ) {
                    runtime.close(false)
                }
            }
            return
        }
        // The payload is copied synchronously, so the launched handler never reads the buffer
        // after this callback has returned.
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        scope.launch { ControlMessageHandler(runtime, activePermit, bytes).handleControlMessage() }
    }
}
