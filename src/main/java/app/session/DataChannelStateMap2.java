/*
 * Table from DataChannel.State ordinal to a case number: OPEN is 1, CLOSING 2, CLOSED 3, and any
 * other state 0.
 */
package app.session;

import org.webrtc.DataChannel;

public abstract class DataChannelStateMap2 {
    public static final int[] $SwitchMap$org$webrtc$DataChannel$State;

    static {
        int[] map = new int[DataChannel.State.values().length];
        // Each entry is set in its own try, so a constant missing at runtime leaves only its own
        // slot at 0.
        try {
            map[DataChannel.State.OPEN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[DataChannel.State.CLOSING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[DataChannel.State.CLOSED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$org$webrtc$DataChannel$State = map;
    }
}
