/*
 * Stores a packed point and a sequence number as an immutable value. Both fields take part in
 * equals, hashCode and toString.
 */
package app.remote.ui;


public final class TapFeedback {
    public final long point;
    public final long sequence;

    public TapFeedback(long j, long j2) {
        this.point = j;
        this.sequence = j2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TapFeedback)) {
            return false;
        }
        TapFeedback tapFeedback = (TapFeedback) obj;
        // point is a packed Offset: equal packed values are equal offsets; sequence must match exactly.
        return this.point == tapFeedback.point && this.sequence == tapFeedback.sequence;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times Long.hashCode(point) plus the sequence folded to 32 bits the same
        // way. For example, point 0 and sequence 5 give 5.
        int hashCode = Long.hashCode(this.point) * 31;
        long j = this.sequence;
        return hashCode + ((int) (j ^ (j >>> 32)));
    }

    @Override
    public final String toString() {
        // The high 32 bits of point are printed first and the low 32 bits second, each read with
        // Float.intBitsToFloat. A point of 0 prints Offset(0.0, 0.0).
        String k = "Offset(" + Float.intBitsToFloat((int) (this.point >>> 32)) + ", " + Float.intBitsToFloat((int) this.point) + ")";
        StringBuilder x = new StringBuilder("RemoteTapFeedback(point=").append(k).append(", sequence=").append(this.sequence);
        x.append(")");
        return x.toString();
    }
}
