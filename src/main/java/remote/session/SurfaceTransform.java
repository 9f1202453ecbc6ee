/*
 * An immutable value describing a surface placement: an int size, a float offset, a float scale
 * per axis and four int clip edges. Equality, hashing and the text form all work field by field
 * across the ten fields.
 */
package remote.session;


public final class SurfaceTransform {
    public final int width;
    public final int height;
    public final float x;
    public final float y;
    public final float scaleX;
    public final float scaleY;
    public final int clipLeft;
    public final int clipTop;
    public final int clipRight;
    public final int clipBottom;

    /**
     * The arguments come in declaration order: size first, then offset, then scale, then clip
     * edges as left, top, right, bottom. Nothing is checked or clamped, so any values, including
     * negative clips or NaN scales, are stored as given.
     */
    public SurfaceTransform(int width, int height, float x, float y, float scaleX, float scaleY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.clipLeft = clipLeft;
        this.clipTop = clipTop;
        this.clipRight = clipRight;
        this.clipBottom = clipBottom;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SurfaceTransform)) return false;
        SurfaceTransform that = (SurfaceTransform) other;
        if (this.width != that.width) return false;
        if (this.height != that.height) return false;
        // Float.compare counts NaN as equal to NaN and tells 0.0f apart from -0.0f. This matches
        // Float.hashCode, so transforms that compare equal also hash alike.
        if (Float.compare(this.x, that.x) != 0) return false;
        if (Float.compare(this.y, that.y) != 0) return false;
        if (Float.compare(this.scaleX, that.scaleX) != 0) return false;
        if (Float.compare(this.scaleY, that.scaleY) != 0) return false;
        // The four clip edges are compared as plain ints after the float fields. Any single
        // differing edge makes the transforms unequal.
        if (this.clipLeft != that.clipLeft) return false;
        if (this.clipTop != that.clipTop) return false;
        if (this.clipRight != that.clipRight) return false;
        return this.clipBottom == that.clipBottom;
    }

    @Override
    public int hashCode() {
        // Each step adds the next field's hash to the running value and multiplies by 31, in
        // declaration order. int overflow simply wraps, which still gives a consistent hash.
        int result = Integer.hashCode(width) * 31;
        result = (Integer.hashCode(height) + result) * 31;
        result = (Float.hashCode(x) + result) * 31;
        result = (Float.hashCode(y) + result) * 31;
        result = (Float.hashCode(scaleX) + result) * 31;
        result = (Float.hashCode(scaleY) + result) * 31;
        result = (Integer.hashCode(clipLeft) + result) * 31;
        result = (Integer.hashCode(clipTop) + result) * 31;
        result = (Integer.hashCode(clipRight) + result) * 31;
        return Integer.hashCode(clipBottom) + result;
    }

    @Override
    public String toString() {
        // The text lists all ten fields in declaration order, as
        // RemoteStableSurfaceTransform(width=..., ..., clipBottom=...). Floats are appended with
        // StringBuilder's float formatting.
        StringBuilder builder = new StringBuilder("RemoteStableSurfaceTransform(width=").append(width).append(", height=").append(height).append(", x=");
        builder.append(x);
        builder.append(", y=");
        builder.append(y);
        builder.append(", scaleX=");
        builder.append(scaleX);
        builder.append(", scaleY=");
        builder.append(scaleY);
        builder.append(", clipLeft=");
        builder.append(clipLeft).append(", clipTop=").append(clipTop).append(", clipRight=");
        return builder.append(clipRight).append(", clipBottom=").append(clipBottom).append(")").toString();
    }
}
