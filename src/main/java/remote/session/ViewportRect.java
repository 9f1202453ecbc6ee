/*
 * An immutable rectangle with a double position and size. It has a copy helper that replaces the
 * position, plus field-wise equality, hashing and a text form.
 */
package remote.session;


public final class ViewportRect {
    public final double x;
    public final double y;
    public final double width;
    public final double height;

    public ViewportRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Bit 0 of mask keeps rect.x instead of the x argument. y always comes from the argument
     * whatever the mask, and width and height always come from rect. Example: mask 1, x 5 and y 7
     * applied to (1, 2, 3, 4) give (1, 7, 3, 4).
     */
    public static ViewportRect copy(ViewportRect rect, double x, double y, int mask) {
        double newX = (mask & 1) != 0 ? rect.x : x;
        double newY = y;
        return new ViewportRect(newX, newY, rect.width, rect.height);
    }

    public final double getX() { return this.x; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ViewportRect)) return false;
        ViewportRect that = (ViewportRect) other;
        // Double.compare counts NaN as equal to itself and tells 0.0 apart from -0.0, matching
        // Double.hashCode below.
        if (Double.compare(this.x, that.x) != 0) return false;
        if (Double.compare(this.y, that.y) != 0) return false;
        if (Double.compare(this.width, that.width) != 0) return false;
        return Double.compare(this.height, that.height) == 0;
    }

    @Override
    public int hashCode() {
        // Combines the four field hashes in declaration order, multiplying by 31 between them.
        int result = ((((Double.hashCode(x) * 31) + Double.hashCode(y)) * 31) + Double.hashCode(width)) * 31;
        return Double.hashCode(height) + result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("RemoteViewportRect(x=");
        builder.append(x);
        builder.append(", y=");
        builder.append(y);
        builder.append(", width=").append(width).append(", height=");
        return builder.append(height).append(")").toString();
    }
}
