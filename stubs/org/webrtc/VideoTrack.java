/*
 * Stand-in (stubs/): org.webrtc.VideoTrack, since the served class needs WebRTC's native library. It replaces the
 * served class in the build, with the members the app calls. A receiving track gets the peer's frames from the
 * stand-in PeerConnection as deflated I420 planes, hands each to its sinks as a VideoFrame and counts what it got
 * (for getStats).
 */
package org.webrtc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private volatile boolean shouldReceive = true;
    volatile long framesReceived;
    volatile long bytesReceived;
    volatile long decodeNanos;
    volatile int frameWidth;
    volatile int frameHeight;
    private final ArrayDeque<Long> recentFrames = new ArrayDeque<>();

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    /** The served API's constructor over a native track. */
    public VideoTrack(long nativeTrack) {
        this("track-" + nativeTrack);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        sinks.addIfAbsent(sink);
    }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    public void setShouldReceive(boolean shouldReceive) { this.shouldReceive = shouldReceive; }

    public boolean shouldReceive() { return shouldReceive; }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }

    /** One frame from the peer: [planes] holds Y, U and V (each row-packed), deflated. */
    void receive(int width, int height, long timestampNs, byte[] planes) throws IOException {
        long started = System.nanoTime();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int lumaSize = width * height;
        int chromaSize = chromaWidth * chromaHeight;
        byte[] plain = TcpLink.inflate(planes, lumaSize + 2 * chromaSize);
        ByteBuffer all = ByteBuffer.allocateDirect(plain.length);
        all.put(plain);
        ByteBuffer y = slice(all, 0, lumaSize);
        ByteBuffer u = slice(all, lumaSize, chromaSize);
        ByteBuffer v = slice(all, lumaSize + chromaSize, chromaSize);
        VideoFrame frame = new VideoFrame(JavaI420Buffer.wrap(width, height, y, width, u, chromaWidth, v, chromaWidth, null),
            0, timestampNs);
        decodeNanos += System.nanoTime() - started;
        framesReceived++;
        bytesReceived += planes.length;
        frameWidth = width;
        frameHeight = height;
        synchronized (recentFrames) {
            long now = System.nanoTime();
            recentFrames.addLast(now);
            while (recentFrames.peekFirst() < now - 1_000_000_000L) recentFrames.removeFirst();
        }
        try {
            if (shouldReceive && enabled()) for (VideoSink sink : sinks) sink.onFrame(frame);
        } finally {
            frame.release();
        }
    }

    /** Frames in the last second. */
    double framesPerSecond() {
        synchronized (recentFrames) {
            long now = System.nanoTime();
            while (!recentFrames.isEmpty() && recentFrames.peekFirst() < now - 1_000_000_000L) recentFrames.removeFirst();
            return recentFrames.size();
        }
    }

    private static ByteBuffer slice(ByteBuffer all, int offset, int length) {
        ByteBuffer copy = all.duplicate();
        copy.position(offset);
        copy.limit(offset + length);
        return copy.slice();
    }
}
