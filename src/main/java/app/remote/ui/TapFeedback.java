package app.remote.ui;

import app.dispatch.DataClassStrings;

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
        // point is compared through I0.c_2.c rather than ==, while sequence must match exactly.
        return I0.c_2.c(this.point, tapFeedback.point) && this.sequence == tapFeedback.sequence;
    }

    @Override
    public final int hashCode() {
        int hashCode = Long.hashCode(this.point) * 31;
        long j = this.sequence;
        // This is the same value as Long.hashCode(sequence), so the hash is 31 × hash(point) +
        // hash(sequence).
        return hashCode + ((int) (j ^ (j >>> 32)));
    }

    @Override
    public final String toString() {
        String k = I0.c_2.k(this.point);
        // The text prefix is RemoteTapFeedback, not the class name, so anything that matches on
        // the text must use that prefix.
        StringBuilder x = DataClassStrings.appendLong(this.sequence, "RemoteTapFeedback(point=", k, ", sequence=");
        x.append(")");
        return x.toString();
    }
}
