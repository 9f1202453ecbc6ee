/*
 * Immutable pair of a vertical offset dy and an alpha value, equal only when both fields match
 * under Double.compare.
 */
package app.ui;

public final class WordOffset {
    public final double dy;
    public final double alpha;

    public WordOffset(double dy, double alpha) {
        this.dy = dy;
        this.alpha = alpha;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof WordOffset)) return false;
        WordOffset that = (WordOffset) other;
        if (Double.compare(this.dy, that.dy) != 0) return false;
        return Double.compare(this.alpha, that.alpha) == 0;
    }

    @Override
    public final int hashCode() {
        return Double.hashCode(alpha) + (31 * Double.hashCode(this.dy));
    }

    @Override
    public final String toString() {
        // For example, dy 2.0 and alpha 0.5 print as Word(dy=2.0, alpha=0.5).
        return "Word(dy=" + this.dy + ", alpha=" + this.alpha + ")";
    }
}
