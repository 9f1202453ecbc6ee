package remote.session;

import app.common.FrameCallback;
import app.support.MultiLambda;
import org.webrtc.VideoFrame;

public final class VideoFrameSink {
    public static final PublicClipboardBinding Companion = new PublicClipboardBinding();
    public final FrameCallback onError;
    public final FrameCallback onRelease;
    public final MultiLambda onRender;
    public VideoFrame frame;
    public R4.k_2 frameTag;
    public R4.k_2 pendingTag;
    public R4.k_2 lastTag;
    public long timestamp;

    public VideoFrameSink(FrameCallback onRelease, FrameCallback onError, MultiLambda onRender) {
        this.onRelease = onRelease;
        this.onError = onError;
        this.onRender = onRender;
    }

    /** Drops the held frame, optionally rendering it first; onError always receives it afterwards. */
    public void release(boolean failed) {
        VideoFrame ownedFrame = this.frame;
        if (ownedFrame == null) return;
        // Clearing the field first makes a nested or repeated release return early, so each frame
        // reaches onError once.
        this.frame = null;
        this.frameTag = null;
        if (!failed) {
            this.onError.invoke(ownedFrame);
            return;
        }
        try {
            this.onRender.invoke(ownedFrame);
        } finally {
            this.onError.invoke(ownedFrame);
        }
    }
}
