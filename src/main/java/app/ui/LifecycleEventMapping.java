/*
 * Builds, once at class load, switch case tables keyed by enum ordinal, leaving 0 for constants
 * without a case.
 */
package app.ui;

import androidx.lifecycle.Lifecycle;
import app.state.Phase;

public abstract class LifecycleEventMapping {
    /**
     * Indexed by Lifecycle.Event ordinal: ON_STOP gives 1, ON_START 2 and every other event 0.
     */
    public static final int[] $SwitchMap$androidx$lifecycle$Lifecycle$Event;

    static {
        int[] events = new int[Lifecycle.Event.values().length];
        try {
            events[Lifecycle.Event.ON_STOP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            events[Lifecycle.Event.ON_START.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$androidx$lifecycle$Lifecycle$Event = events;
        // Ordinal positions 0, 1, 8, 7, 10, 6, 5, 11 and 4 receive cases 1 to 9 in that order, so
        // Phase needs at least twelve constants; an out-of-range index throws
        // ArrayIndexOutOfBoundsException, which the NoSuchFieldError catches do not handle.
        int[] phases = new int[Phase.values().length];
        try {
            phases[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            Phase idle = Phase.IDLE;
            phases[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            Phase idle = Phase.IDLE;
            phases[8] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            Phase idle = Phase.IDLE;
            phases[7] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            Phase idle = Phase.IDLE;
            phases[10] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            Phase idle = Phase.IDLE;
            phases[6] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            Phase idle = Phase.IDLE;
            phases[5] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            Phase idle = Phase.IDLE;
            phases[11] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            Phase idle = Phase.IDLE;
            phases[4] = 9;
        } catch (NoSuchFieldError e) {}
    }
}
