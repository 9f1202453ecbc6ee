/*
 * Immutable width and height bounds, compared and hashed by both values.
 */
package app.session;

public final class Box {
    public final int maxWidth;
    public final int maxHeight;

    public Box(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public String toString() {
        return "Box(maxWidth=" + maxWidth + ", maxHeight=" + maxHeight + ")";
    }

    @Override
    public int hashCode() {
        // Adding maxHeight directly matches Integer.hashCode. For (1920, 1080) the hash is 1920*31
        // + 1080 = 60600.
        return Integer.hashCode(maxWidth) * 31 + maxHeight;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Box)) return false;
        Box o = (Box) other;
        return this.maxWidth == o.maxWidth && this.maxHeight == o.maxHeight;
    }
}
