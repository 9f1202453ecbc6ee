/*
 * Forwards WebRTC data channel callbacks for one permit and channel to the session controller by
 * launching coroutines on its scope.
 */
package app.session

import kotlinx.coroutines.launch
import org.webrtc.DataChannel

class SessionChannelObserver(
    private val session: RemoteSessionController,
    private val permit: Permit,
    private val channel: DataChannel,
) : DataChannel.Observer {
    override fun onBufferedAmountChange(previous: Long) = Unit

    override fun onMessage(buffer: DataChannel.Buffer) {
        // Messages over 1024 bytes are not copied out of the buffer.
        if (buffer.data.remaining() > 1024) {
            session.scope.launch { session.handleOversizedMessage(permit, channel) }
            return
        }
        // The bytes are copied before launching because the WebRTC buffer is only valid during
        // this callback.
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        val binary = buffer.binary
        session.scope.launch { session.handleChannelMessage(permit, channel, bytes, binary) }
    }

    override fun onStateChange() {
        session.scope.launch { session.handleChannelStateChange(permit, channel) }
    }
}
