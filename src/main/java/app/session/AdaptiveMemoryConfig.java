/*
 * Immutable holder for three int settings. Equality, hashing and the text form all use the three
 * fields, so two instances built from the same numbers compare equal and hash alike.
 */
package app.session;

public final class AdaptiveMemoryConfig {

    public final int startMs;

    public final int maxMs;

    public final int marginPercent;

    /**
     * Stores the arguments as given. Nothing checks that startMs is at most maxMs, or that
     * marginPercent lies in any range.
     */
    public AdaptiveMemoryConfig(int startMs, int maxMs, int marginPercent) {
        this.startMs = startMs;
        this.maxMs = maxMs;
        this.marginPercent = marginPercent;
    }

    @Override
    public String toString() {
        return "AdaptiveMemory("
                + "startMs="
                + startMs
                + ", "
                + "maxMs="
                + maxMs
                + ", "
                + "marginPercent="
                + marginPercent
                + ")";
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier pattern over startMs, maxMs and marginPercent in that order. For
        // (1, 2, 3) the hash is (1*31+2)*31+3 = 1026.
        int result = Integer.hashCode(startMs);
        result = 31 * result + Integer.hashCode(maxMs);
        result = 31 * result + Integer.hashCode(marginPercent);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AdaptiveMemoryConfig)) return false;
        AdaptiveMemoryConfig another = (AdaptiveMemoryConfig) other;
        if (!(startMs == another.startMs)) {
            return false;
        }
        if (!(maxMs == another.maxMs)) {
            return false;
        }
        return marginPercent == another.marginPercent;
    }
}
