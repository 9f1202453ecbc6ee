/*
 * Sends one command on the kernel control data channel and returns a waiter for its
 * acknowledgement. The connection's own sendMessage runs first. Then the shared control channel is
 * checked and a fresh sequence number is claimed from connection.lastSequence. A versioned
 * ServiceCommand envelope, bound to the permit's session, generation and nonce, is built and
 * serialized. The waiter is stored in connection.inFlight before the bytes go out, and the
 * caller's sent flag is set only once channel.send has accepted the buffer.
 */
package app.session

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.DataChannel
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

internal suspend fun sendRequest(connection: KernelConnection, permit: Permit, lane: String, payload: JsonObject, sourceEpoch: Long?, sent: Ref.BooleanRef): ServiceWaiting {
        // Failures on the composition lane are wrapped so callers can tell them apart.
        val commandData = lane
        val isImage = commandData == "composition"
        if (!isImage) {
            connection.sendMessage(permit, lane, payload, sourceEpoch)
        } else {
            // On the composition lane an IllegalStateException is rethrown as
            // KernelWrappedStateException with the original as its cause, and other exception
            // types pass through unchanged.
            try {
                connection.sendMessage(permit, lane, payload, sourceEpoch)
            } catch (e: IllegalStateException) {
                throw KernelWrappedStateException(e.message, e)
            }
        }
        val channel = checkNotNull(connection.controlChannel)
        check(channel.state() == DataChannel.State.OPEN)
        // Aggregate bounded buffering: hard cap + single in-flight.
        if (channel.bufferedAmount() > 262144L || connection.inFlight != null) throw KernelStateException("kernel-service-busy")
        // Sequence numbers count up from lastSequence and must stay between 1 and 2^53 - 1, so a
        // lastSequence of 0 gives 1 and 41 gives 42.
        val sequence = connection.lastSequence + 1
        connection.lastSequence = sequence
        val binding = permit.binding
        require(sequence >= 1L && sequence < 9007199254740992L)
        ServiceMessages.validatePayload(payload, lane)
        // Some lanes must carry no source epoch; all others need one within the JSON safe-integer range.
        if (ServiceMessages.forbidsSourceEpoch(lane)) require(sourceEpoch == null)
        else require(sourceEpoch != null && sourceEpoch in 1L..9007199254740991L)
        val wire = buildJsonObject {
            put("version", 1)
            put("type", "ServiceCommand")
            put("sessionId", binding.sessionId)
            put("generation", binding.generation)
            put("nonce", binding.nonce)
            put("sequence", sequence)
            put("lane", lane)
            put("payload", payload)
            if (sourceEpoch != null) put("sourceEpoch", sourceEpoch)
        }
        val bytes = wire.toString().toByteArray(Charsets.UTF_8)
        // The cap is on UTF-8 bytes, not characters, so non-ASCII text in the payload uses more
        // than one byte per character.
        require(bytes.size <= 65536)
        val ack = ServiceWaiting(sequence, lane, CompletableDeferred<JsonObject>())
        // Because the waiter is stored here, the busy check above rejects every further command
        // while this field stays non-null.
        connection.inFlight = ack
        if (!channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))) error("\u6587\u4ef6\u6216\u56fe\u7247\u53d1\u9001\u5931\u8d25")
        // The flag stays false if any check or the send above throws.
        sent.element = true
        return ack
    }
