/*
 * Builds, once at class load, tables that turn enum ordinals into switch case numbers, leaving 0
 * for constants without a case.
 */
package app.ui;

import androidx.lifecycle.Lifecycle;
import app.net.ConnectionStatus;

public abstract class ComposeSwitchMapping {
    /**
     * Indexed by Lifecycle.Event ordinal: ON_STOP gives 1, ON_START 2, ON_PAUSE 3, ON_RESUME 4 and
     * every other event 0.
     */
    public static final int[] $SwitchMap$androidx$lifecycle$Lifecycle$Event;

    static {
        int[] events = new int[Lifecycle.Event.values().length];
        // Each entry has its own try, so a constant missing from the running enum raises a
        // NoSuchFieldError that skips only that entry instead of failing class initialisation.
        try {
            events[Lifecycle.Event.ON_STOP.ordinal()] = 1;
        } catch (NoSuchFieldError e1) {}
        try {
            events[Lifecycle.Event.ON_START.ordinal()] = 2;
        } catch (NoSuchFieldError e1) {}
        try {
            events[Lifecycle.Event.ON_PAUSE.ordinal()] = 3;
        } catch (NoSuchFieldError e1) {}
        try {
            events[Lifecycle.Event.ON_RESUME.ordinal()] = 4;
        } catch (NoSuchFieldError e1) {}
        $SwitchMap$androidx$lifecycle$Lifecycle$Event = events;
        // Ordinal positions 4, 3, 1, 2, 5 and 0 receive cases 1 to 6 in that order;
        // ConnectionStatus needs at least six constants, since an index out of range throws
        // ArrayIndexOutOfBoundsException, which no catch here handles.
        int[] statuses = new int[ConnectionStatus.values().length];
        try {
            statuses[4] = 1;
        } catch (NoSuchFieldError e1) {}
        try {
            ConnectionStatus unavailable = ConnectionStatus.UNAVAILABLE;
            statuses[3] = 2;
        } catch (NoSuchFieldError e1) {}
        try {
            ConnectionStatus unavailable = ConnectionStatus.UNAVAILABLE;
            statuses[1] = 3;
        } catch (NoSuchFieldError e1) {}
        try {
            ConnectionStatus unavailable = ConnectionStatus.UNAVAILABLE;
            statuses[2] = 4;
        } catch (NoSuchFieldError e1) {}
        try {
            ConnectionStatus unavailable = ConnectionStatus.UNAVAILABLE;
            statuses[5] = 5;
        } catch (NoSuchFieldError e1) {}
        try {
            ConnectionStatus unavailable = ConnectionStatus.UNAVAILABLE;
            statuses[0] = 6;
        } catch (NoSuchFieldError e1) {}
        // Same scheme for IconKind: positions 0, 1, 4, 5, 3 and 2 receive cases 1 to 6, which also
        // needs at least six constants.
        int[] icons = new int[IconKind.values().length];
        try {
            icons[0] = 1;
        } catch (NoSuchFieldError e1) {}
        try {
            IconKind globe = IconKind.GLOBE;
            icons[1] = 2;
        } catch (NoSuchFieldError e1) {}
        try {
            IconKind globe = IconKind.GLOBE;
            icons[4] = 3;
        } catch (NoSuchFieldError e1) {}
        try {
            IconKind globe = IconKind.GLOBE;
            icons[5] = 4;
        } catch (NoSuchFieldError e1) {}
        try {
            IconKind globe = IconKind.GLOBE;
            icons[3] = 5;
        } catch (NoSuchFieldError e1) {}
        try {
            IconKind globe = IconKind.GLOBE;
            icons[2] = 6;
        } catch (NoSuchFieldError e1) {}
    }
}
