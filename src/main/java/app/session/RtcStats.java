/*
 * Helpers that read values from WebRTC stats entries. There is a fixed set of inbound-stream stat
 * names, a string reader limited to an allowed set, and a number reader limited to finite,
 * in-range values. Two lookups follow an id stored in one entry to another entry of an expected
 * type. findCandidateType chains these steps: it follows the reference, checks the type, then
 * reads candidateType from four allowed values.
 */
package app.session;

import kotlin.collections.SetsKt;
import java.util.Map;
import java.util.Set;

public abstract class RtcStats {
    public static final Set<String> inboundStatNames = SetsKt.setOf(new String[]{
        "bytesReceived",
        "packetsReceived",
        "packetsLost",
        "framesReceived",
        "framesDecoded",
        "framesDropped",
        "keyFramesDecoded",
        "framesPerSecond",
        "frameWidth",
        "frameHeight",
        "totalDecodeTime",
        "totalProcessingDelay",
        "totalAssemblyTime",
        "framesAssembledFromMultiplePackets",
        "jitter",
        "jitterBufferDelay",
        "jitterBufferTargetDelay",
        "jitterBufferMinimumDelay",
        "jitterBufferEmittedCount",
        "totalInterFrameDelay",
        "freezeCount",
        "totalFreezesDuration",
        "nackCount",
        "pliCount"
    });

    public static String getStringStat(KernelReceiverStat x, String key, Set<String> allowed) {
        // A null entry, a missing key, a non-string value and a string outside allowed each give
        // null.
        Object raw = x == null ? null : x.members.get(key);
        String value = raw instanceof String ? (String) raw : null;
        return value != null && allowed.contains(value) ? value : null;
    }

    public static Double getNumberStat(String key, Map<String, Object> stats) {
        Object raw = stats.get(key);
        Number number  = raw instanceof Number ? (Number) raw : null;
        double value = number == null ? Double.NaN : number.doubleValue();
        // Accepts only finite values from 0 to 2^53 - 1, the bound up to which every integer is
        // exact in a double. For example, -1.0, NaN and 1e16 give null, while 42 gives 42.0.
        return number != null && !Double.isInfinite(value) && !Double.isNaN(value) && 0.0 <= value && value <= 9.007199254740991E15 ? value : null;
    }

    public static final KernelReceiverStat findReferencedStat(KernelReceiverStat x, Map<String, KernelReceiverStat> stats, String id, String type) {
        Object raw = x == null ? null : x.members.get(id);
        String key = raw instanceof String ? (String) raw : null;
        // A missing or non-string reference gives null without reading stats.
        KernelReceiverStat typeStat = key == null ? null : stats.get(key);
        // Returns the referenced entry only when its type equals the expected type; any mismatch
        // gives null.
        return typeStat != null && typeStat.type.equals(type) ? typeStat : null;
    }

    public static final String findCandidateType(KernelReceiverStat x, Map<String, KernelReceiverStat> stats, String id, String type) {
        // Unlike findReferencedStat, this method reads x.members directly, so x must not be null.
        Object raw = x.members.get(id);
        String key = raw instanceof String ? (String) raw : null;
        KernelReceiverStat typeStat = key == null ? null : stats.get(key);
        typeStat = typeStat != null && typeStat.type.equals(type) ? typeStat : null;
        // Example: if x maps id to "c1" and stats holds "c1" with a matching type and
        // candidateType "relay", the result is "relay". A candidateType such as "unknown" gives
        // null.
        return typeStat == null ? null : RtcStats.getStringStat(typeStat, "candidateType", SetsKt.setOf(new String[]{
            "host",
            "srflx",
            "prflx",
            "relay"
        }));
    }
}
