/*
 * Tracks a time window with its last sample and a collection of seen keys, and provides an integer
 * weighted average for smoothing.
 */
package app.session;

import app.buffers.BufferDefaults;
import app.buffers.RingBuffer;
import java.util.LinkedHashSet;

public final class SampleWindow {

    public long startTime;
    public long endTime;
    public Object lastSample;
    public final Object seenKeys;

    public SampleWindow(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.seenKeys = new LinkedHashSet<>();
    }

    /**
     * Leaves startTime and endTime at 0 and uses RingBuffers of size 6, whereas the other
     * constructor uses a LinkedHashSet. seenKeys is typed Object so it can hold either.
     */
    public SampleWindow() {
            // Reads BufferDefaults so that it is initialized.
            int initialValue = BufferDefaults.initialValue;

            this.lastSample = new RingBuffer(6);
            this.seenKeys = new RingBuffer(6);
        }

    /** Weights the current value by 1/4 and the previous value by 3/4. */
    public static final long weightedAverage(SampleWindow w, long current, long previous) {
            // With previous 0, current is returned unchanged.
            if (previous == 0L) return current;
            // Integer division drops each remainder before scaling. Current 10 with previous 10
            // gives 2 + 2*3 = 8.
            return current / 4L + (previous / 4L) * 3L;
        }
}
