/*
 * An immutable scale with a horizontal and a vertical position. The defaults are scale 1.0 and
 * both positions 0.5. It has a mask-driven copy helper and value-based equality, hashing and text.
 */
package remote.session;


public final class ViewportState {
    public final double scale;
    public final double horizontalPosition;
    public final double verticalPosition;

    public ViewportState(double scale, double position, double verticalPosition) {
        this.scale = scale;
        this.horizontalPosition = position;
        this.verticalPosition = verticalPosition;
    }

    public ViewportState() {
        this(1.0, 0.5, 0.5);
    }

    /**
     * Each set mask bit keeps the existing field and ignores the matching argument: bit 0 is
     * scale, bit 1 horizontal, bit 2 vertical. Example: mask 6 on (1.0, 0.5, 0.5) with scale 2.0
     * gives (2.0, 0.5, 0.5), since only scale comes from the arguments. Mask 0 takes all three
     * arguments.
     */
    public static ViewportState copy(ViewportState state, double scale, double horizontalPosition, double verticalPosition, int mask) {
        double newScale = (mask & 1) != 0 ? state.scale : scale;
        double newHorizontal = (mask & 2) != 0 ? state.horizontalPosition : horizontalPosition;
        double newVertical = (mask & 4) != 0 ? state.verticalPosition : verticalPosition;
        return new ViewportState(newScale, newHorizontal, newVertical);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ViewportState)) return false;
        ViewportState that = (ViewportState) other;
        // Double.compare counts NaN as equal to itself and tells 0.0 apart from -0.0, so equals
        // agrees with hashCode.
        if (Double.compare(this.scale, that.scale) != 0) return false;
        if (Double.compare(this.horizontalPosition, that.horizontalPosition) != 0) return false;
        return Double.compare(this.verticalPosition, that.verticalPosition) == 0;
    }

    @Override
    public int hashCode() {
        // Combines the three field hashes in declaration order, multiplying by 31 between them.
        int result = ((Double.hashCode(scale) * 31) + Double.hashCode(horizontalPosition)) * 31;
        return Double.hashCode(verticalPosition) + result;
    }

    @Override
    public String toString() {
        return "RemoteViewportState(scale=" + scale + ", horizontalPosition=" + horizontalPosition + ", verticalPosition=" + verticalPosition + ")";
    }
}
