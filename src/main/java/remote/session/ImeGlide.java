/*
 * An immutable value that pairs a start and end vertical position with source and target ints.
 * Equality, hashing and the text form all go by value.
 */
package remote.session;


public final class ImeGlide {
    public final double fromY;
    public final double toY;
    public final int source;
    public final int target;

    public ImeGlide(double fromY, double toY, int source, int target) {
        this.fromY = fromY;
        this.toY = toY;
        this.source = source;
        this.target = target;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ImeGlide)) return false;
        ImeGlide that = (ImeGlide) other;
        // Double.compare counts NaN as equal to itself and tells 0.0 apart from -0.0. This keeps
        // equals consistent with Double.hashCode below.
        if (Double.compare(this.fromY, that.fromY) != 0) return false;
        if (Double.compare(this.toY, that.toY) != 0) return false;
        if (this.source != that.source) return false;
        return this.target == that.target;
    }

    @Override
    public int hashCode() {
        // Builds the hash over all four fields in declaration order: each step adds the next
        // field's hash to the running value and multiplies by 31.
        int result = ((Double.hashCode(fromY) * 31) + Double.hashCode(toY)) * 31;
        result = (Integer.hashCode(source) + result) * 31;
        return Integer.hashCode(target) + result;
    }

    @Override
    public String toString() {
        return "RemoteImeGlide(fromY=" + fromY + ", toY=" + toY + ", source=" + source + ", target=" + target + ")";
    }
}
