/*
 * Releases the frame held by a VideoFrameSink's FrameGate, but only if that frame still carries
 * the timestamp captured at construction.
 */
package app.remote.ui;

import remote.session.FrameGate;

public final class ReleaseFrameRunnable implements Runnable {
    public final VideoFrameSink sink;
    public final long timestamp;

    public ReleaseFrameRunnable(VideoFrameSink sink, long timestamp) {
        this.sink = sink;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        VideoFrameSink sink = this.sink;
        long timestamp = this.timestamp;
        FrameGate frameGate = sink.frameGate;
        synchronized (frameGate) {
            // Under the gate's lock, a different timestamp or a missing frame makes this a no-op,
            // so an outdated task never releases a later frame.
            if (timestamp != frameGate.timestamp || frameGate.frame == null) {
                return;
            }
            frameGate.pendingSink = frameGate.renderedSink;
            frameGate.release(true);
        }
    }
}
