package app.session;

import androidx.annotation.Nullable;

public final class ModeTracker {
    public MediaKind protocol;

    @Nullable
    public MediaState descriptor;

    @Nullable
    public Long firstSeenAt;
    @Nullable
    public Long lastSeenAt;
    public boolean stale;
    public boolean ready;
    public int revision;

    /**
     * A non-null descriptor switches to the V2 protocol unless LEGACY was already chosen;
     * a null one marks an undecided protocol as LEGACY.
     */
    public void applyDescriptor(@Nullable MediaState incoming) {
        // Every call clears stale, including a call with null.
        stale = false;
        if (incoming == null) {
            if (protocol == MediaKind.UNKNOWN) protocol = MediaKind.LEGACY;
            return;
        }
        // Once LEGACY is chosen, later descriptors are ignored and the stored one is kept.
        if (protocol != MediaKind.LEGACY) {
            protocol = MediaKind.V2;
            descriptor = incoming;
        }
    }

}
