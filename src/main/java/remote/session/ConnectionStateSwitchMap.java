/*
 * Builds, once at class load, an int table indexed by PeerConnectionState ordinal. It maps
 * CONNECTED, DISCONNECTED, FAILED and CLOSED to case numbers 1 to 4 for switch statements.
 */
package remote.session;

import org.webrtc.PeerConnection;

/** Ordinal lookup table for switches over PeerConnection.PeerConnectionState. */
public abstract class ConnectionStateSwitchMap {
    public static final int[] $SwitchMap$org$webrtc$PeerConnection$PeerConnectionState;

    static {
        // The table is sized from values(), so every ordinal is a valid index. States not listed
        // keep 0, which matches no case.
        int[] map = new int[PeerConnection.PeerConnectionState.values().length];
        // Each entry has its own try, so a constant missing from the WebRTC library at run time
        // skips only that entry.
        try {
            map[PeerConnection.PeerConnectionState.CONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            map[PeerConnection.PeerConnectionState.DISCONNECTED.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            map[PeerConnection.PeerConnectionState.FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            map[PeerConnection.PeerConnectionState.CLOSED.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$org$webrtc$PeerConnection$PeerConnectionState = map;
    }
}
