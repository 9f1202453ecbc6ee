/*
 * Lookup table from DataChannel.State ordinal to a case number: OPEN 1, CLOSING 2, CLOSED 3, any
 * other state 0. ChannelStateCheck switches on these numbers.
 */
package app.session;

import org.webrtc.DataChannel;

/**
 * Maps data channel states to the case numbers used when switching on them.
 */
public abstract class DataChannelStateMap {
    public static final int[] $SwitchMap$org$webrtc$DataChannel$State;

    static {
        int[] cases = new int[DataChannel.State.values().length];
        // Each slot is filled in its own try, so a state missing at runtime leaves only that slot
        // at 0 instead of failing class initialization.
        try {
            cases[DataChannel.State.OPEN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cases[DataChannel.State.CLOSING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            cases[DataChannel.State.CLOSED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$org$webrtc$DataChannel$State = cases;
    }
}
