/*
 * Immutable pair of doubles with value equality, hashing and a readable toString.
 */
package remote.session;

public final class NormalizedPointer {

    public final double x;
    public final double y;

    public NormalizedPointer(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NormalizedPointer)) {
            return false;
        }
        NormalizedPointer other = (NormalizedPointer) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==, so
        // equals agrees with Double.hashCode.
        if (Double.compare(x, other.x) != 0) {
            return false;
        }
        return Double.compare(y, other.y) == 0;
    }

    @Override
    public final int hashCode() {
        // 31 * hash(x) + hash(y), over the same two fields equals compares.
        int hash = Double.hashCode(x) * 31;
        return Double.hashCode(y) + hash;
    }

    @Override
    public final String toString() {
        return "NormalizedPointer(x=" + x + ", y=" + y + ")";
    }
}
