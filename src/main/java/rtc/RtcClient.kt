package rtc

import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.DataChannel

/** The peer connection's state as the network recovery reads it; [audioRoute] null while no audio is routed. */
data class RtcConnection(val open: Boolean = false, val audioRoute: String? = null)

/**
 * The WebRTC side of a live session under the names RemoteCoroutine kinds 3 and the batch kind use: its
 * connection state, a status line and text sent over a data channel.
 */
class RtcClient {
    private val state = MutableStateFlow(RtcConnection())
    val connection: StateFlow<RtcConnection> = state

    /** The last status reported: (code, text). */
    @Volatile
    var status: Pair<String, String>? = null
        private set

    fun reportStatus(code: String, text: String) {
        status = code to text
    }

    fun updateConnection(connection: RtcConnection) {
        state.value = connection
    }

    /** Sends [message] as one UTF-8 text frame on [channel]. */
    fun send(channel: DataChannel, message: String): Boolean =
        channel.send(DataChannel.Buffer(ByteBuffer.wrap(message.toByteArray(Charsets.UTF_8)), false))
}

/** Stream lists of a recovered capture. */
object RtcStreams {
    /** The captured stream ids in order, without repeats. */
    fun toStreamList(captured: List<String>): List<String> = captured.distinct()
}
