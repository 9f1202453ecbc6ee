/*
 * Stand-in (stubs/): org.webrtc.MediaStreamTrack, since the served class needs WebRTC's native library. It replaces
 * the served class in the build, with the members the app calls: a track's id, kind, enabled flag and state.
 */
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum State { LIVE, ENDED }

    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile State state = State.LIVE;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() { return id; }

    public String kind() { return kind; }

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public State state() { return state; }

    void end() { state = State.ENDED; }

    public void dispose() { disposed = true; }

    public boolean isDisposed() { return disposed; }
}
