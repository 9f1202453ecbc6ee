/*
 * An immutable width and height whose fitWithin picks a buffer size for a requested size. It
 * scales the request down to fit a per-side cap and an area cap. It then keeps the current size
 * only when that size has nearly the fitted shape and is no smaller in area.
 */
package remote.session;


public final class SurfaceBufferSize {
    public final int height;
    public final int width;

    /**
     * The first argument is the width and the second is the height.
     */
    public SurfaceBufferSize(int i, int i2) {
        this.width = i;
        this.height = i2;
    }

    /**
     * Scales the requested size down to at most 4096 per side and about 8.3 megapixels; keeps this
     * size when it is valid, within 1% of the scaled aspect ratio and at least as large.
     */
    public final SurfaceBufferSize fitWithin(int i, int i2) {
        // If either requested side is zero or negative, this object is returned unchanged.
        if (i > 0 && i2 > 0) {
            double d = i;
            double d2 = i2;
            // This factor brings the requested area down to a cap of 8,294,400 pixels. The first
            // two limits cap each side at 4096.
            double sqrt = Math.sqrt(8.2944E06 / (d * d2));
            double[] limits = new double[3];
            boolean mismatch = false;
            limits[0] = 4096.0d / d;
            limits[1] = 4096.0d / d2;
            limits[2] = sqrt;
            // Starting at 1.0 means the request is only ever scaled down, never up. Example:
            // 5000x3000 gives limits 0.8192, about 1.365 and about 0.7436. Scale is therefore
            // about 0.7436, and the fitted size is 3718x2230.
            double scale = 1.0d;
            for (int k = 0; k < 3; k++) {
                scale = Math.min(scale, limits[k]);
            }
            // The cast truncates toward zero. The clamp to 1 keeps a very thin request from
            // getting a zero side.
            int fittedWidth = (int) (d * scale);
            if (fittedWidth < 1) {
                fittedWidth = 1;
            }
            int fittedHeight = (int) (d2 * scale);
            if (fittedHeight < 1) {
                fittedHeight = 1;
            }
            SurfaceBufferSize surfaceBufferSize = new SurfaceBufferSize(fittedWidth, fittedHeight);
            // The current size wins only if both its sides are positive, its aspect ratio is
            // within 1% of the fitted ratio (measured relative to its own ratio), and its area is
            // at least the fitted area. Example: current 3840x2304 against fitted 3718x2230
            // differs by about 0.04% in ratio and is larger, so this is returned even though it
            // exceeds the caps.
            int i3 = this.width;
            if (i3 > 0) {
                int i4 = this.height;
                if (i4 > 0) {
                    if (fittedWidth > 0 && fittedHeight > 0) {
                        if (i3 > 0 && i4 > 0) {
                            double d3 = (double) i3 / i4;
                            if (Math.abs((double) fittedWidth / fittedHeight - d3) / d3 >= 0.01d) {
                                mismatch = true;
                            }
                        } else {
                            mismatch = true;
                        }
                    }
                    // The area products are computed as long, so large sides cannot overflow int.
                    if (!mismatch && (long) i3 * i4 >= (long) fittedWidth * fittedHeight) {
                        return this;
                    }
                }
            }
            // The fitted size is returned when the current size fails any test, including when it
            // has a side that is zero or negative.
            return surfaceBufferSize;
        }
        return this;
    }

    @Override
    public boolean equals(Object spec) {
        if (this == spec) {
            return true;
        }
        if (!(spec instanceof SurfaceBufferSize)) {
            return false;
        }
        SurfaceBufferSize surfaceBufferSize = (SurfaceBufferSize) spec;
        return this.width == surfaceBufferSize.width && this.height == surfaceBufferSize.height;
    }

    @Override
    public int hashCode() {
        // Equal width and height always give equal hashes, matching equals.
        return (Integer.hashCode(this.width) * 31) + Integer.hashCode(this.height);
    }

    @Override
    public String toString() {
        return "RemoteSurfaceBufferSize(width=" + this.width + ", height=" + this.height + ")";
    }
}
