/*
 * Holds one host video sample: capture interval, encode and send counters as deltas between
 * readings, outgoing bitrate, and a text timestamp.
 */
package remote.session

data class HostLatencyStatsDelta(
    val captureIntervalMs: Double,
    val framesEncodedDelta: Int,
    val totalEncodeTimeDeltaSeconds: Double,
    val packetsSentDelta: Int,
    val totalPacketSendDelayDeltaSeconds: Double,
    val availableOutgoingBitrateBps: Double,
    val sampledAt: String
)
