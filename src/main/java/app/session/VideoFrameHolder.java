package app.session;

import androidx.annotation.Nullable;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public final class VideoFrameHolder {
    public static final FrameCompanion Companion = new FrameCompanion();
    public long frameCount;
    @Nullable
    public VideoSink sink;
    public long lastTimestamp;
    @Nullable
    public VideoFrame frame;
    public boolean active;

    public final Object lock = new Object();

    /** Set while a new receiving session waits for its first frame (PeerSessionSetup); {@link #resume} clears it. */
    public boolean holdFrames;

    /** Lets frames through again: a session that receives no video does not hold them. */
    public void resume() {
        synchronized (lock) {
            holdFrames = false;
        }
    }

    /**
     * Takes no lock itself. reset calls it while holding lock.
     */
    public void clearFrame() {
        if (frame != null) {
            frame.release();
        }
        frame = null;
    }

    /**
     * Under one lock, the frame, the sink and the active flag are cleared together.
     */
    public void reset() {
        synchronized (lock) {
            clearFrame();
            sink = null;
            active = false;
        }
    }
}
