package app.session;

import java.util.Arrays;
import java.util.Locale;

/**
 * Turns durations and byte rates into short display strings, using Locale.ROOT so the digits and
 * decimal point do not depend on the device locale.
 */
public final class TextFormat {
    /** Formats milliseconds as HH:MM:SS; negative values count as zero. */
    public static String formatDuration(long ms) {
        long safeMs = ms < 0L ? 0L : ms;
        // Only whole seconds are kept; leftover milliseconds are dropped.
        long totalSec = safeMs / 1000L;
        Locale root = Locale.ROOT;
        // Example: 3_723_999 ms is 3723 s, which gives "01:02:03". Hours do not wrap at 24 and can
        // exceed two digits.
        Object[] args = new Object[]{
            totalSec / 3600L,
            (totalSec / 60L) % 60L,
            totalSec % 60L
        };
        return String.format(root, "%02d:%02d:%02d", java.util.Arrays.copyOf(args, 3));
    }

    /** Formats a byte rate; returns null for missing, non-finite or negative values. */
    public static String formatByteRate(Double bytesPerSec) {
        if (bytesPerSec != null) {
            double v = bytesPerSec;
            if (!Double.isInfinite(v) && !Double.isNaN(v) && !(bytesPerSec < 0.0)) {
                // Uses decimal factors of 1000. For example, 2_500_000 gives "2.50 MB/s", while
                // 999_999 stays in the KB branch and rounds to "1000.0 KB/s".
                if (bytesPerSec >= 1_000_000.0) {
                    double mbps = bytesPerSec / 1_000_000.0;
                    return String.format(Locale.ROOT, "%.2f MB/s", java.util.Arrays.copyOf(new Object[]{ mbps }, 1));
                }
                double kbps = bytesPerSec / 1_000.0;
                return String.format(Locale.ROOT, "%.1f KB/s", java.util.Arrays.copyOf(new Object[]{ kbps }, 1));
            }
        }
        return null;
    }
}
