/*
 * Mutable pair of enabled and pending flags. Bit 0 of mask forces enabled to start false, so
 * enabled true with mask 1 yields false, and pending always starts false.
 */
package app.remote.ui;

public final class ToggleState {

    public boolean enabled;
    public boolean pending;

    public ToggleState(boolean enabled, int mask) {
        int bit = 1 & mask;
        if (bit != 0) {
            enabled = false;
        }
        this.enabled = enabled;
        this.pending = false;
    }
}
