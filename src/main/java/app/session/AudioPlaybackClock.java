/*
 * Estimates how many milliseconds of audio already written to an AudioTrack are still waiting to
 * play, assuming 48 kHz frames. A successful getTimestamp is projected forward to nowNanos. If
 * getTimestamp fails or throws, the track's buffer size is used instead.
 */
package app.session;

import android.media.AudioTimestamp;
import android.media.AudioTrack;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Result;
import kotlin.ResultKt;

public final class AudioPlaybackClock {
    /**
     * Milliseconds of written audio not yet played, or the buffer size in ms when no
     * timestamp is available; null when neither is known.
     */
    @Nullable
    public static Double positionMs(@NonNull AudioTrack track, @NonNull AudioTimestamp ts,
                                    long framesWritten, long nowNanos) {
        Object outcome;
        try {
            outcome = track.getTimestamp(ts);
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        // An exception from getTimestamp counts the same as a false return, so it takes the
        // buffer-size path.
        Boolean stamped = (Boolean) (outcome instanceof Result.Failure ? Boolean.FALSE : outcome);
        if (stamped) {
            long pos = ts.framePosition;
            long stampNs = ts.nanoTime;
            // A stamp with a negative position, an unset time, or a time later than nowNanos gives
            // null, not the buffer fallback. Example: pos 48000, 10 ms elapsed, 50000 written
            // gives 48480 played, 1520 remaining, about 31.7 ms.
            if (pos >= 0 && stampNs > 0 && nowNanos >= stampNs) {
                long elapsed = nowNanos - stampNs;
                long playedNow = pos + elapsed * 48000 / 1_000_000_000L;
                long remaining = framesWritten - playedNow;
                // Clamped so that a playback estimate ahead of the writes reports 0 instead of a
                // negative delay.
                if (remaining < 0) remaining = 0;
                return remaining * 1000.0 / 48000;
            }
            return null;
        }
        Number buffered = track.getBufferSizeInFrames();
        // A size of zero or less is treated as unknown and yields null.
        if (buffered.intValue() <= 0) buffered = null;
        return buffered == null ? null : buffered.intValue() * 1000.0 / 48000;
    }
}
