/*
 * Holds one ISO instant formatter, plus mutable slots for the last receiver counters, a double
 * value and a latency delta.
 */
package remote.session;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;

public final class InstantFormatHolder {

    // ISO instant with millisecond precision.
    public final DateTimeFormatter isoFormatter = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();
    public ReceiverCounters lastTimestamp;
    public double lastValue;
    public HostLatencyStatsDelta lastStats;

}
