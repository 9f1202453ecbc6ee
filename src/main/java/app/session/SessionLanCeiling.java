/*
 * Value pair capping video height and frame rate. Equality compares both fields.
 */
package app.session;

import androidx.annotation.NonNull;

public final class SessionLanCeiling {
    public final int maxVideoHeight;
    public final int maxFps;

    public SessionLanCeiling(int maxVideoHeight, int maxFps) {
        this.maxVideoHeight = maxVideoHeight;
        this.maxFps = maxFps;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SessionLanCeiling)) return false;
        SessionLanCeiling that = (SessionLanCeiling) o;
        if (maxVideoHeight != that.maxVideoHeight) return false;
        return maxFps == that.maxFps;
    }

    @Override
    public int hashCode() {
        // Example: (1080, 60) hashes to 1080 * 31 + 60 = 33540.
        return maxVideoHeight * 31 + maxFps;
    }

    @NonNull
    @Override
    public String toString() {
        return "SessionLanCeiling(maxVideoHeight=" + maxVideoHeight + ", maxFps=" + maxFps + ")";
    }
}
