/*
 * Immutable snapshot of nine receive-side metrics: decoded frames, decode time, received and lost
 * packets, jitter, jitter-buffer delay and emitted count, frame rate and round-trip time. It gives
 * value equality, a matching hash and a toString listing every field in declaration order.
 */
package remote.session;


public final class ReceiverCounters {

    public final int framesDecoded;

    public final double totalDecodeTimeSeconds;

    public final int packetsReceived;

    public final int packetsLost;

    public final double jitterSeconds;

    public final double jitterBufferDelaySeconds;

    public final int jitterBufferEmittedCount;

    public final double framesPerSecond;

    public final double roundTripTimeSeconds;

    /**
     * Stores each argument as given; there are no range or sign checks, so negative counts or NaN
     * times are kept.
     */
    public ReceiverCounters(int framesDecoded, double totalDecodeTimeSeconds, int packetsReceived, int packetsLost, double jitterSeconds, double jitterBufferDelaySeconds, int jitterBufferEmittedCount, double framesPerSecond, double roundTripTimeSeconds) {
        this.framesDecoded = framesDecoded;
        this.totalDecodeTimeSeconds = totalDecodeTimeSeconds;
        this.packetsReceived = packetsReceived;
        this.packetsLost = packetsLost;
        this.jitterSeconds = jitterSeconds;
        this.jitterBufferDelaySeconds = jitterBufferDelaySeconds;
        this.jitterBufferEmittedCount = jitterBufferEmittedCount;
        this.framesPerSecond = framesPerSecond;
        this.roundTripTimeSeconds = roundTripTimeSeconds;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReceiverCounters)) {
            return false;
        }
        ReceiverCounters other = (ReceiverCounters) o;
        // Int fields compare with !=; the double fields below use Double.compare, so NaN equals
        // NaN and 0.0 differs from -0.0.
        if (framesDecoded != other.framesDecoded) {
            return false;
        }
        if (Double.compare(totalDecodeTimeSeconds, other.totalDecodeTimeSeconds) != 0) {
            return false;
        }
        if (packetsReceived != other.packetsReceived) {
            return false;
        }
        if (packetsLost != other.packetsLost) {
            return false;
        }
        if (Double.compare(jitterSeconds, other.jitterSeconds) != 0) {
            return false;
        }
        if (Double.compare(jitterBufferDelaySeconds, other.jitterBufferDelaySeconds) != 0) {
            return false;
        }
        if (jitterBufferEmittedCount != other.jitterBufferEmittedCount) {
            return false;
        }
        if (Double.compare(framesPerSecond, other.framesPerSecond) != 0) {
            return false;
        }
        // Returns false at the first differing field, so all nine must match for true.
        return Double.compare(roundTripTimeSeconds, other.roundTripTimeSeconds) == 0;
    }

    @Override
    public final int hashCode() {
        // Multiplier-31 chain over all nine fields in declaration order; e.g. framesDecoded 2 and
        // a decode-time hash h give (62 + h) * 31 before packetsReceived is added.
        int hash = (Integer.hashCode(framesDecoded) * 31 + Double.hashCode(totalDecodeTimeSeconds)) * 31;
        int withPackets = (Integer.hashCode(packetsReceived) + hash) * 31;
        int withLost = (Integer.hashCode(packetsLost) + withPackets) * 31;
        // Int overflow here simply wraps around; it changes the hash value but never throws.
        int withJitter = ((withLost + Double.hashCode(jitterSeconds)) * 31 + Double.hashCode(jitterBufferDelaySeconds)) * 31;
        int withFrameRate = ((Integer.hashCode(jitterBufferEmittedCount) + withJitter) * 31 + Double.hashCode(framesPerSecond)) * 31;
        // Any field added to or dropped from equals needs the same change here, or equal objects
        // could hash differently.
        return Double.hashCode(roundTripTimeSeconds) + withFrameRate;
    }

    @Override
    public final String toString() {
        // Builds text such as ReceiverCounters(framesDecoded=30, totalDecodeTimeSeconds=0.5, ...),
        // with doubles in Java's default decimal form.
        StringBuilder builder = new StringBuilder("ReceiverCounters(framesDecoded=");
        builder.append(framesDecoded);
        builder.append(", totalDecodeTimeSeconds=");
        builder.append(totalDecodeTimeSeconds);
        builder.append(", packetsReceived=");
        builder.append(packetsReceived);
        builder.append(", packetsLost=");
        builder.append(packetsLost);
        builder.append(", jitterSeconds=").append(jitterSeconds).append(", jitterBufferDelaySeconds=");
        builder.append(jitterBufferDelaySeconds);
        builder.append(", jitterBufferEmittedCount=");
        builder.append(jitterBufferEmittedCount);
        builder.append(", framesPerSecond=").append(framesPerSecond).append(", roundTripTimeSeconds=");
        return builder.append(roundTripTimeSeconds).append(")").toString();
    }

}
