/*
 * Reorders packets by sequence and yields one payload per poll. offer drops late or duplicate
 * packets; poll prebuffers to the target depth, then plays from playhead, marking small gaps lost
 * and jumping over large ones. depth rises, up to 6, after an underrun whose restart packet has
 * resume false, and falls every 1500 plays.
 */
package app.session

import java.util.TreeMap
import kotlin.math.max
import kotlin.math.min

/** Orders packets by sequence number and adapts its target depth to the observed fill level. */
internal class JitterBuffer {
    val entries = TreeMap<Long, OpusPacket>()
    /**
     * The target fill is max(depth, sizeHint), clamped to 2..8.
     */
    var sizeHint = 0
    var playhead: Long? = null
    var active = false
    var idleFlag = false
    var popCount = 0
    var sampleSum = 0
    var sampleCount = 0
    var depth = 2

    fun offer(packet: OpusPacket) {
        val seq = packet.sequence
        val head = playhead
        if (head != null && seq < head) return
        if (seq in entries) return
        entries[seq] = packet
        // With depth 3 and sizeHint 0, the 13th packet trims the map to its newest 3 entries.
        if (entries.size > 12) {
            val max = max(depth, sizeHint).coerceIn(2, 8)
            while (entries.size > max) entries.remove(entries.firstKey())
            // While playing, playback restarts from the oldest kept packet.
            if (active) playhead = entries.firstKey()
        }
    }

    fun poll(): Payload {
        if (!active) {
            if (entries.isEmpty()) return SilentPayload
            val threshold = max(depth, sizeHint).coerceIn(2, 8)
            if (entries.size < threshold) return SilentPayload
            val firstKey = entries.firstKey()
            if (idleFlag && entries[firstKey]?.resume == false) {
                depth = min(depth + 1, 6)
            }
            idleFlag = false
            active = true
            playhead = firstKey
            sampleSum = 0
            sampleCount = 0
        }
        var currentPlayhead = playhead ?: run {
            active = false
            return SilentPayload
        }
        sampleSum += entries.size
        sampleCount++
        // Every 25 polls compare the average fill with the target depth.
        if (sampleCount >= 25) {
            val avg = sampleSum.toDouble() / sampleCount
            val neededDepth = max(depth, sizeHint).coerceIn(2, 8).toDouble()
            sampleSum = 0
            sampleCount = 0
            // When the buffer is underfilled, a lost marker is returned without consuming
            // anything, so the buffer can refill.
            if (avg < neededDepth - 0.5) return LostPayload
            // With a target of 3, an average of 5 exceeds 4.5, so the packet at playhead is
            // dropped to catch up.
            if (avg > neededDepth + 1.5 && entries.size >= 2) {
                entries.remove(currentPlayhead)
                currentPlayhead++
                playhead = currentPlayhead
            }
        }
        val next = entries.remove(currentPlayhead)
        if (next != null) {
            playhead = currentPlayhead + 1
            popCount++
            if (popCount >= 1500 && depth > 2) {
                depth--
                popCount = 0
            }
            return EncodedPayload(next.opus)
        }
        // When drained, the buffer goes back to prebuffering and flags the underrun.
        if (entries.isEmpty()) {
            active = false
            idleFlag = true
            popCount = 0
            return SilentPayload
        }
        val nextKey = entries.firstKey()
        // With playhead 10 and next key 12, polls give lost for 10 and 11, then 12 plays; gaps
        // over 3 jump straight to the next key.
        if (nextKey - currentPlayhead <= 3) {
            playhead = currentPlayhead + 1
            return LostPayload
        }
        val payload = entries.remove(nextKey)!!
        playhead = nextKey + 1
        return EncodedPayload(payload.opus)
    }

    companion object
}
