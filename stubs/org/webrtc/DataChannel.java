/*
 * Stand-in (stubs/): org.webrtc.DataChannel, since the served class needs WebRTC's native library. It replaces the
 * served class in the build, with the members the app calls: its messages go over the stand-in PeerConnection's link
 * to the peer. Messages that arrive before an observer is registered wait for it, as WebRTC's do.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection owner;
    private final String label;
    private final int id;
    /** Whether this side made the channel (the peer announced it otherwise). */
    final boolean madeHere;
    final Init init;
    private volatile State state = State.CONNECTING;
    private Observer observer;
    private final List<Buffer> waiting = new ArrayList<>();

    /** A channel on no peer connection (the served class's native-handle constructor); it sends nothing. */
    public DataChannel(long nativeDataChannel) {
        this(null, "", (int) nativeDataChannel, true, new Init());
    }

    DataChannel(PeerConnection owner, String label, int id, boolean madeHere, Init init) {
        this.owner = owner;
        this.label = label;
        this.id = id;
        this.madeHere = madeHere;
        this.init = init;
    }

    public void registerObserver(Observer observer) {
        List<Buffer> held;
        synchronized (this) {
            this.observer = observer;
            held = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Buffer buffer : held) observer.onMessage(buffer);
    }

    public synchronized void unregisterObserver() { observer = null; }

    public String label() { return label; }

    public int id() { return id; }

    public State state() { return state; }

    public long bufferedAmount() { return 0; }

    public void close() {
        if (state == State.CLOSED || state == State.CLOSING) return;
        setState(State.CLOSING);
        if (owner != null) owner.closeChannel(this);
        setState(State.CLOSED);
    }

    public boolean send(Buffer buffer) {
        return state == State.OPEN && owner != null && owner.sendOnChannel(this, buffer);
    }

    public void dispose() { unregisterObserver(); }

    void setState(State next) {
        Observer current;
        synchronized (this) {
            if (state == next || state == State.CLOSED) return;
            state = next;
            current = observer;
        }
        if (current != null) current.onStateChange();
    }

    void deliver(Buffer buffer) {
        Observer current;
        synchronized (this) {
            current = observer;
            if (current == null) {
                waiting.add(buffer);
                return;
            }
        }
        current.onMessage(buffer);
    }
}
