/*
 * Value type pairing a quality string with a 720p-box flag. Equality and hashing use both fields.
 */
package app.session;

import androidx.annotation.NonNull;

public final class Choice {
    @NonNull
    public final String quality;
    public final boolean box720p;

    public Choice(@NonNull String quality, boolean box720p) {
        this.quality = quality;
        this.box720p = box720p;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof Choice
                && this.quality.equals(((Choice) obj).quality)
                && this.box720p == ((Choice) obj).box720p;
    }

    @Override
    public int hashCode() {
        // Example: quality "a" (hash 97) with true (hash 1231) gives 97 * 31 + 1231 = 4238.
        return this.quality.hashCode() * 31 + Boolean.hashCode(this.box720p);
    }

    @NonNull
    @Override
    public String toString() {
        return "PictureQuality(quality=" + this.quality + ", box720p=" + this.box720p + ")";
    }
}
