/*
 * Stand-in (stubs/): org.webrtc.RtpReceiver, since the served class needs WebRTC's native library. It replaces the
 * served class in the build, with the members the app calls: the receiving track of one transceiver.
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }

    public String id() { return "receiver-" + track.id(); }

    public void dispose() { track.dispose(); }
}
