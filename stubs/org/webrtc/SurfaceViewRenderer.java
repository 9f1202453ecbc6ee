/*
 * Stand-in (stubs/): org.webrtc.SurfaceViewRenderer, since the served renderer draws with EGL, which the JVM under
 * Robolectric does not have. It replaces the served class in the build, with the members the app calls. Not a
 * renderer: it keeps the last frame as a bitmap (I420 converted to RGB) and draws it in onDraw, fitted or filled by
 * the scaling type, and tells its RendererEvents of the first frame and of size changes.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.nio.ByteBuffer;

public class SurfaceViewRenderer extends SurfaceView implements SurfaceHolder.Callback, VideoSink, RendererCommon.RendererEvents {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object frameLock = new Object();
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private Bitmap lastFrame;
    private boolean firstFrameRendered;
    private boolean paused;
    private boolean mirror;
    private int frameWidth;
    private int frameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
        setUp();
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    private void setUp() {
        setWillNotDraw(false);
        getHolder().addCallback(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (frameLock) {
            events = rendererEvents;
            firstFrameRendered = false;
            paused = false;
        }
    }

    public void release() {
        synchronized (frameLock) {
            events = null;
            lastFrame = null;
        }
        postInvalidate();
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        postInvalidate();
    }

    public void setScalingType(RendererCommon.ScalingType matchOrientation, RendererCommon.ScalingType mismatchOrientation) {
        setScalingType(matchOrientation);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        postInvalidate();
    }

    public void setEnableHardwareScaler(boolean enabled) {}

    public void setFpsReduction(float fps) {}

    public void disableFpsReduction() {}

    public void pauseVideo() { synchronized (frameLock) { paused = true; } }

    public void clearImage() {
        synchronized (frameLock) { lastFrame = null; }
        postInvalidate();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (frameLock) {
            if (events == null || paused) return;
        }
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        Bitmap bitmap;
        try {
            bitmap = toBitmap(i420);
        } finally {
            i420.release();
        }
        boolean first;
        boolean resized;
        RendererCommon.RendererEvents listener;
        synchronized (frameLock) {
            listener = events;
            lastFrame = bitmap;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = bitmap.getWidth() != frameWidth || bitmap.getHeight() != frameHeight;
            frameWidth = bitmap.getWidth();
            frameHeight = bitmap.getHeight();
        }
        if (listener != null && resized) listener.onFrameResolutionChanged(frameWidth, frameHeight, frame.getRotation());
        if (listener != null && first) main.post(listener::onFirstFrameRendered);
        postInvalidate();
    }

    /** BT.601 limited-range YUV to ARGB. */
    private static Bitmap toBitmap(VideoFrame.I420Buffer buffer) {
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        ByteBuffer y = buffer.getDataY();
        ByteBuffer u = buffer.getDataU();
        ByteBuffer v = buffer.getDataV();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int luma = (y.get(row * buffer.getStrideY() + col) & 0xff) - 16;
                int chroma = (row / 2) * buffer.getStrideU() + col / 2;
                int cb = (u.get(chroma) & 0xff) - 128;
                int cr = (v.get((row / 2) * buffer.getStrideV() + col / 2) & 0xff) - 128;
                int c = 298 * luma + 128;
                int r = clamp((c + 409 * cr) >> 8);
                int g = clamp((c - 100 * cb - 208 * cr) >> 8);
                int b = clamp((c + 516 * cb) >> 8);
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) { return value < 0 ? 0 : Math.min(255, value); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap;
        synchronized (frameLock) { bitmap = lastFrame; }
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float fit = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float fill = Math.max(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float scale = scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL ? fill : fit;
        int w = Math.round(bitmap.getWidth() * scale);
        int h = Math.round(bitmap.getHeight() * scale);
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        canvas.save();
        if (mirror) canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(bitmap, null, new Rect(left, top, left + w, top + h), null);
        canvas.restore();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    @Override
    public void onFirstFrameRendered() {
        RendererCommon.RendererEvents listener;
        synchronized (frameLock) { listener = events; }
        if (listener != null) listener.onFirstFrameRendered();
    }

    @Override
    public void onFrameResolutionChanged(int width, int height, int rotation) {
        RendererCommon.RendererEvents listener;
        synchronized (frameLock) { listener = events; }
        if (listener != null) listener.onFrameResolutionChanged(width, height, rotation);
    }
}
