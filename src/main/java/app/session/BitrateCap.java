/*
 * Immutable pair of a kbps cap and a relay flag, compared and hashed by both fields.
 */
package app.session;

public final class BitrateCap {

    /* 上限码率 */
    public final int capKbps;

    /* 是否中繼受限 */
    public final boolean relayBound;

    /**
     * No range check, so a zero or negative cap is stored unchanged.
     */
    public BitrateCap(int capKbps, boolean relayBound) {
        this.capKbps = capKbps;
        this.relayBound = relayBound;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BitrateCap)) {
            return false;
        }
        BitrateCap that = (BitrateCap) other;
        if (this.capKbps != that.capKbps) {
            return false;
        }
        return this.relayBound == that.relayBound;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(capKbps);
        // Equals 31*capKbps plus the flag's hash, where Boolean.hashCode gives 1231 for true and
        // 1237 for false. For (500, true) the hash is 15500 + 1231 = 16731.
        return Boolean.hashCode(relayBound) + result * 31;
    }

    @Override
    public String toString() {
        return "BitrateCap(capKbps=" + capKbps + ", relayBound=" + relayBound + ")";
    }
}
