/*
 * Value type for a display mode: id, pixel size and refresh rate. Equality and hashing cover all
 * four fields.
 */
package app.session;

import androidx.annotation.NonNull;

import app.remote.ui.Helpers;

public final class DisplayMode {
    public final int modeId;
    public final int width;
    public final int height;
    public final double refreshHz;

    public DisplayMode(int modeId, int width, int height, double refreshHz) {
        this.modeId = modeId;
        this.width = width;
        this.height = height;
        this.refreshHz = refreshHz;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DisplayMode)) return false;
        DisplayMode that = (DisplayMode) o;
        if (modeId != that.modeId) return false;
        if (width != that.width) return false;
        if (height != that.height) return false;
        // Double.compare makes NaN equal to NaN and keeps 0.0 and -0.0 apart. This matches
        // Double.hashCode, so equal modes always hash alike.
        return Double.compare(refreshHz, that.refreshHz) == 0;
    }

    @Override
    public int hashCode() {
        // The hash starts from modeId * 31, folds in width and height through
        // Helpers.combineHashInt, then adds the refresh rate's hash.
        int result = Integer.hashCode(modeId) * 31;
        result = Helpers.combineHashInt(width, result, 31);
        result = Helpers.combineHashInt(height, result, 31);
        return Double.hashCode(refreshHz) + result;
    }

    @NonNull
    @Override
    public String toString() {
        return "Mode(id=" + modeId + ", width=" + width + ", height=" + height
                + ", refreshHz=" + refreshHz + ")";
    }
}
