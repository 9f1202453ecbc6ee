/*
 * Mutable record with two MediaStateCeiling tracks; label and timestamp start null, and offset
 * starts at zero.
 */
package app.session;

public final class StreamStatus {


    public MediaStateCeiling primaryTrack;

    public MediaStateCeiling secondaryTrack;

    public String label = null;
    public long offset = 0;

    public Long timestamp = null;
}
