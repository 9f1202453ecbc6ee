package app.session;

import androidx.annotation.NonNull;

/**
 * Holds a deadline 60 seconds after a given millisecond time, along with a window state that
 * starts as PENDING.
 */
public final class TimedWindow {
    private static final long WINDOW_MS = 60_000L;
    public final long deadline;
    @NonNull
    public WindowState state;

    public TimedWindow(long nowMs) {
        // A negative nowMs is treated as 0.
        long now = Math.max(0, nowMs);
        long next = now + (WINDOW_MS);
        // Saturate instead of overflowing.
        if (((next ^ now) & (next ^ (WINDOW_MS))) < 0) next = Long.MAX_VALUE;
        this.deadline = next;
        this.state = WindowState.PENDING;
    }

}
