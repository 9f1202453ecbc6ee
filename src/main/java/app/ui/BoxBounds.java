/*
 * Immutable rectangle given by x, y, width and height, with value equality, a matching hash and a
 * readable string form.
 */
package app.ui;

import app.remote.ui.Helpers;
import app.dispatch.DataClassStrings;

public final class BoxBounds {
    public final double x;
    public final double y;
    public final double width;
    public final double height;

    public BoxBounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Each field is compared with Double.compare, so two NaN values count as equal while 0.0 and
     * -0.0 differ, in line with Double.hashCode.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BoxBounds)) return false;
        BoxBounds that = (BoxBounds) other;
        if (Double.compare(this.x, that.x) != 0) return false;
        if (Double.compare(this.y, that.y) != 0) return false;
        if (Double.compare(this.width, that.width) != 0) return false;
        return Double.compare(this.height, that.height) == 0;
    }

    @Override
    public final int hashCode() {
        // 31 times the hash of x is folded with y, then with width, through
        // DataClassStrings.combineHashDouble, and the hash of height is added last.
        return Double.hashCode(height) + DataClassStrings.combineHashDouble(
                DataClassStrings.combineHashDouble(
                        31 * Double.hashCode(this.x), 31, this.y), 31, this.width);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Box(x=");
        sb.append(this.x);
        sb.append(", y=");
        sb.append(this.y);
        // Helpers.appendStringDouble writes the width part and the height label, so the height
        // value follows next.
        Helpers.appendStringDouble(sb, ", width=", this.width, ", height=");
        return sb.append(this.height).append(")").toString();
    }
}
