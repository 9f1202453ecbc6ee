/*
 * Holds at most one VideoFrame, along with tag pairs and a timestamp. release passes the held
 * frame to callbacks once, then forgets it.
 */
package remote.session;

import kotlin.jvm.functions.Function1;
import org.webrtc.VideoFrame;

public final class VideoFrameSink {
    public final Function1<VideoFrame, ?> onError;
    public final Function1<VideoFrame, ?> onRelease;
    public final Function1<VideoFrame, ?> onRender;
    public VideoFrame frame;
    public kotlin.Pair<?, ?> frameTag;
    public kotlin.Pair<?, ?> pendingTag;
    public kotlin.Pair<?, ?> lastTag;
    public long timestamp;

    public VideoFrameSink(Function1<VideoFrame, ?> onRelease, Function1<VideoFrame, ?> onError, Function1<VideoFrame, ?> onRender) {
        this.onRelease = onRelease;
        this.onError = onError;
        this.onRender = onRender;
    }

    /** Drops the held frame, optionally rendering it first; onError always receives it afterwards. */
    public void release(boolean failed) {
        // frame and frameTag are cleared before any callback runs. A callback that calls release
        // again therefore finds nothing and returns.
        VideoFrame ownedFrame = this.frame;
        if (ownedFrame == null) return;
        this.frame = null;
        this.frameTag = null;
        // When failed is false, only onError runs. When true, onRender runs first, and the finally
        // still calls onError even if onRender throws.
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
