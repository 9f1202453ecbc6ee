/*
 * Fixed mappings from display-mode names to pixel sizes, plus an ID pattern and a size-range
 * check.
 */
package app.remote.ui;

import kotlin.Pair;
import kotlin.text.Regex;

public abstract class ResolutionUtils {

    /**
     * Matches device_ followed by 8 to 80 letters, digits, underscores or hyphens: device_abc12345
     * passes, device_abc fails.
     */
    public static final Regex devicePattern = new Regex("^device_[A-Za-z0-9_-]{8,80}$");

    /**
     * Case-sensitive: adaptive and 1080p give 1920x1080, 2k, 4k and auto give 2560x1440, and
     * anything else, such as 4K, gives null; a null mode throws NullPointerException.
     */
    public static Pair resolutionFor(String mode) {
        Integer width;
        Integer height;
        switch (mode) {
            case "adaptive":
            case "1080p":
                width = 1920;
                height = 1080;
                break;
            case "2k":
            case "4k":
            case "auto":
                width = 2560;
                height = 1440;
                break;
            default:
                return null;
        }
        return new Pair(width, height);
    }

    public static boolean isValidSize(int i, int i2) {
        // Both sides must lie in 16 to 8192 inclusive, so 8192x16 passes while 8193 or 15 fails.
        return 16 <= i && i < 8193 && 16 <= i2 && i2 < 8193;
    }
}
