/*
 * Stand-in (stubs/): org.webrtc.RtpTransceiver, since the served class needs WebRTC's native library. It replaces the
 * served class in the build, with the members the app calls: one media section of the stand-in PeerConnection, its
 * mid (set when the offer is made, or from the peer's offer), direction and receiver.
 */
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;

        public RtpTransceiverInit() { this(RtpTransceiverDirection.SEND_RECV); }

        public RtpTransceiverInit(RtpTransceiverDirection direction) { this(direction, Collections.emptyList()); }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = streamIds;
        }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpReceiver receiver;
    private final RtpSender sender;
    private volatile RtpTransceiverDirection direction;
    volatile RtpTransceiverDirection currentDirection;
    volatile String mid;
    private volatile boolean stopped;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, String trackId) {
        this.mediaType = mediaType;
        this.direction = direction;
        MediaStreamTrack track = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            ? new VideoTrack(trackId) : new MediaStreamTrack(trackId, MediaStreamTrack.AUDIO_TRACK_KIND);
        receiver = new RtpReceiver(track);
        sender = new RtpSender("sender-" + trackId);
    }

    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }

    public String getMid() { return mid; }

    public RtpSender getSender() { return sender; }

    public RtpReceiver getReceiver() { return receiver; }

    public boolean isStopped() { return stopped; }

    public RtpTransceiverDirection getDirection() { return direction; }

    public RtpTransceiverDirection getCurrentDirection() { return currentDirection; }

    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }

    public void stop() {
        stopped = true;
        direction = RtpTransceiverDirection.STOPPED;
        receiver.track().end();
    }

    public void dispose() { stop(); }
}
