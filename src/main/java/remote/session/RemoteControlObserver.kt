/*
 * Watches the remote-control data channel. State changes update the session's media state and
 * connection stages, and a close fails every request still waiting in the session's five reply
 * maps. Incoming text is parsed as a JSON object and routed by its type field. Replies complete
 * the deferred stored under their requestId, and host latency stats become the tracker's latest
 * sample. Control results also record how long the call they answer took.
 */
package remote.session

import android.os.SystemClock
import app.latency.readDouble
import app.latency.readInt
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.webrtc.DataChannel
import java.time.Instant

class RemoteControlObserver(
    val session: RemoteSession,
    val channel: DataChannel,
) : DataChannel.Observer {
    override fun onBufferedAmountChange(l: Long) = Unit

    override fun onStateChange() {
        // The state is read once here, so the copy below keeps every field that this handler does
        // not set.
        val value = session.mediaState.value
        // Only the first open completes controlChannelOpen; later reopens leave it untouched.
        if (channel.state() == DataChannel.State.OPEN && !session.controlChannelOpen.isCompleted) session.controlChannelOpen.complete(Unit)
        if (channel.state() == DataChannel.State.OPEN) {
            // An open control channel also means the transport below it is up, so both stages are
            // marked, with the transport first.
            session.markStageReached(ConnectionStage.ICE_DTLS_CONNECTED)
            session.markStageReached(ConnectionStage.CONTROL_CHANNEL_OPEN)
        }
        // controlReady is false in every state but OPEN. The status label is raised only when
        // video is also connected and is otherwise left unchanged.
        session.mediaState.value = value.copy(
            controlReady = channel.state() == DataChannel.State.OPEN,
            status = if (channel.state() == DataChannel.State.OPEN && value.connected) "VIDEO + CONTROL" else value.status,
        )
        if (channel.state() == DataChannel.State.CLOSED) {
            // Fail every request still waiting for an answer on this channel.
            val cause = IllegalStateException("远程控制通道已断开")
            session.pendingCalls.values.forEach { deferred -> deferred.completeExceptionally(cause) }
            session.cache.values.forEach { deferred -> deferred.completeExceptionally(cause) }
            session.listeners.values.forEach { deferred -> deferred.completeExceptionally(cause) }
            session.channelsById.values.forEach { deferred -> deferred.completeExceptionally(cause) }
            session.callbacks.values.forEach { deferred -> deferred.completeExceptionally(cause) }
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        // Every frame, text or binary, is decoded as UTF-8 JSON, and anything that does not parse
        // to a JSON object is silently dropped.
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        val message = runCatching {
            session.messageCodec.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
        }.getOrNull() ?: return
        // These readers return null when the key is absent or its content does not convert.
        // doubleValue parses the text content, so a quoted number is also accepted.
        val intValue: (String) -> Int? = { key -> message[key]?.jsonPrimitive?.intOrNull }
        val doubleValue: (String) -> Double? = { key -> message[key]?.jsonPrimitive?.content?.toDoubleOrNull() }
        val stringValue: (String) -> String? = { key -> message[key]?.jsonPrimitive?.contentOrNull }
        val booleanValue: (String) -> Boolean? = { key -> message[key]?.jsonPrimitive?.booleanOrNull }
        // Each reply type has its own map in the session. The entry is removed before it is
        // completed, so a late duplicate reply finds nothing. Unknown types and replies without a
        // numeric requestId are ignored.
        when (val type = stringValue("type")) {
            "source-catalog-response" -> intValue("requestId")?.let { id -> session.cache.remove(id)?.complete(message) }
            "session-grant-renew-response" -> intValue("requestId")?.let { id -> session.listeners.remove(id)?.complete(message) }
            "source-switch-response", "source-switch-finalize-response" -> intValue("requestId")?.let { id ->
                session.channelsById.remove(id)?.complete(message)
            }
            "public-service-response" -> intValue("requestId")?.let { id -> session.callbacks.remove(id)?.complete(message) }
            "latency-host-stats" -> {
                // A missing field is stored under its key as a null value, so the map always has
                // the same nine keys.
                val map = mapOf(
                    "type" to type,
                    "schemaVersion" to intValue("schemaVersion"),
                    "captureIntervalMs" to doubleValue("captureIntervalMs"),
                    "framesEncodedDelta" to intValue("framesEncodedDelta"),
                    "totalEncodeTimeDeltaSeconds" to doubleValue("totalEncodeTimeDeltaSeconds"),
                    "packetsSentDelta" to intValue("packetsSentDelta"),
                    "totalPacketSendDelayDeltaSeconds" to doubleValue("totalPacketSendDelayDeltaSeconds"),
                    "availableOutgoingBitrateBps" to doubleValue("availableOutgoingBitrateBps"),
                    "sampledAt" to stringValue("sampledAt"),
                )
                val expectedKeys = setOf(
                    "type", "schemaVersion", "captureIntervalMs", "framesEncodedDelta",
                    "totalEncodeTimeDeltaSeconds", "packetsSentDelta", "totalPacketSendDelayDeltaSeconds",
                    "availableOutgoingBitrateBps", "sampledAt",
                )
                if (map.keys != expectedKeys || map["type"] != "latency-host-stats") return
                // Only schema version 1 is understood.
                if ((map["schemaVersion"] as? Number)?.toInt() != 1) return
                // A null from any of these reads drops the whole sample and leaves the previous
                // lastStats in place.
                val captureIntervalMs = readDouble("captureIntervalMs", map) ?: return
                val framesEncodedDelta = readInt("framesEncodedDelta", map) ?: return
                val totalEncodeTimeDeltaSeconds = readDouble("totalEncodeTimeDeltaSeconds", map) ?: return
                val packetsSentDelta = readInt("packetsSentDelta", map) ?: return
                val totalPacketSendDelayDeltaSeconds = readDouble("totalPacketSendDelayDeltaSeconds", map) ?: return
                val availableOutgoingBitrateBps = readDouble("availableOutgoingBitrateBps", map) ?: return
                val sampledAt = map["sampledAt"] as? String ?: return
                // The sample is kept only when its timestamp is a valid ISO-8601 instant.
                if (runCatching { Instant.parse(sampledAt) }.getOrNull() != null) {
                    // Each accepted sample replaces the previous one, and its timestamp is kept as
                    // the original string.
                    session.eventTracker.lastStats = HostLatencyStatsDelta(
                        captureIntervalMs,
                        framesEncodedDelta,
                        totalEncodeTimeDeltaSeconds,
                        packetsSentDelta,
                        totalPacketSendDelayDeltaSeconds,
                        availableOutgoingBitrateBps,
                        sampledAt,
                    )
                }
            }
            "control-result" -> {
                val id = intValue("requestId") ?: return
                val ok = booleanValue("ok") ?: return
                // A result with no pending call is dropped here, before its send timestamp is
                // looked up.
                val pending = session.pendingCalls.remove(id) ?: return
                // handlers holds the elapsedRealtimeNanos reading taken when the call was sent. If
                // it is absent, no latency is recorded, but the call is still completed.
                val submitted = session.handlers.remove(id)
                if (submitted != null) {
                    // Converts nanoseconds to milliseconds. For example, a call sent at
                    // 5,000,000,000 ns and answered at 5,012,500,000 ns gives 12.5 ms.
                    val sentMs =
                        (SystemClock.elapsedRealtimeNanos() - submitted) / 1_000_000.0
                    // Negative or non-finite results are not stored, so lastValue keeps its
                    // previous reading.
                    if (sentMs.isFinite() && sentMs >= 0.0) session.eventTracker.lastValue = sentMs
                }
                // A failed result becomes an exception whose message is reason, else errorCode,
                // else a fixed fallback text.
                if (ok) pending.complete(message) else pending.completeExceptionally(IllegalStateException(
                    stringValue("reason") ?: stringValue("errorCode")
                    ?: "实时输入失败"
                ))
            }
        }
    }
}
