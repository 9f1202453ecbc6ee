/*
 * Stand-in (stubs/): org.webrtc.RtpSender, since the served class needs WebRTC's native library. It replaces the
 * served class in the build, with the members the app calls. The app sends no media, so a sender holds only the
 * track it is given.
 */
package org.webrtc;

public class RtpSender {
    private final String id;
    private volatile MediaStreamTrack track;

    RtpSender(String id) { this.id = id; }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() { return track; }

    public String id() { return id; }

    public void dispose() { track = null; }
}
