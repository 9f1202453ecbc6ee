package app.remote.ui;

import kotlin.NoWhenBranchMatchedException;

/**
 * Hands out the one-second and the half-second delay at most once each;
 * every later request for the same step yields null.
 */
public final class OneShotDelays {
    public static final RemoteCompanion Companion = new RemoteCompanion();
    public boolean oneSecondGiven;
    public boolean halfSecondGiven;

    /**
     * Ordinals 0 and 3 always yield null, and any ordinal past 3 throws NoWhenBranchMatchedException. The
     * flags are never cleared, so only a new instance hands the delays out again.
     */
    public final Long nextDelay(DelayStep step) {
        int ordinal = step.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        throw new NoWhenBranchMatchedException();
                    }
                } else if (!this.halfSecondGiven) {
                    this.halfSecondGiven = true;
                    return 500L;
                }
            } else if (!this.oneSecondGiven) {
                this.oneSecondGiven = true;
                return 1000L;
            }
        }
        return null;
    }
}
