/*
 * Immutable value type for a rectangle (x, y, width, height) together with the size of the screen
 * it lies on. Equality and hashing use all six ints, and toString prints them under the label
 * RemoteApplicationRegion.
 */
package app.session;

import app.remote.ui.Helpers;

public final class RemoteRegion {
    public final int height;
    public final int screenHeight;
    public final int screenWidth;
    public final int width;
    public final int x;
    public final int y;

    public RemoteRegion(int x, int y, int width, int height, int screenWidth, int screenHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * The checks run in order: an identity short-circuit, then a type check that rejects null and
     * other classes, then a comparison of all six ints.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteRegion)) {
            return false;
        }
        RemoteRegion remoteApplicationRegion = (RemoteRegion) obj;
        return this.x == remoteApplicationRegion.x && this.y == remoteApplicationRegion.y && this.width == remoteApplicationRegion.width && this.height == remoteApplicationRegion.height && this.screenWidth == remoteApplicationRegion.screenWidth && this.screenHeight == remoteApplicationRegion.screenHeight;
    }

    public int hashCode() {
        // Fields combine in the same order equals compares them, seeded with x times 31 and
        // passing 31 to each combineHashInt step. Only field values feed in, so equal regions hash
        // equally.
        return Integer.hashCode(this.screenHeight) + Helpers.combineHashInt(this.screenWidth, Helpers.combineHashInt(this.height, Helpers.combineHashInt(this.width, Helpers.combineHashInt(this.y, Integer.hashCode(this.x) * 31, 31), 31), 31), 31);
    }

    public String toString() {
        int i = this.x;
        int i2 = this.y;
        int i3 = this.width;
        int i4 = this.height;
        int i5 = this.screenWidth;
        int i6 = this.screenHeight;
        StringBuilder sb = new StringBuilder();
        // The printed label is RemoteApplicationRegion, not the class name, so searches in logs
        // should use that label.
        sb.append("RemoteApplicationRegion(x=");
        sb.append(i);
        sb.append(", y=");
        sb.append(i2);
        sb.append(", width=");
        Helpers.appendIntStringIntString(sb, i3, ", height=", i4, ", screenWidth=");
        sb.append(i5);
        sb.append(", screenHeight=");
        sb.append(i6);
        sb.append(")");
        return sb.toString();
    }
}
