/*
 * Stand-in (stubs/): org.webrtc.EglBase, since the served implementations need an EGL display, which the JVM under
 * Robolectric does not have. It replaces the served interface in the build, with the members the app calls: a base
 * whose context is shared by the stand-in renderers (which draw with Canvas) and holds no GL state.
 */
package org.webrtc;

public interface EglBase {
    Object lock = new Object();

    interface Context {
        long NO_CONTEXT = 0L;

        long getNativeEglContext();
    }

    static EglBase create() { return new CanvasEglBase(); }

    static EglBase create(Context sharedContext) { return new CanvasEglBase(); }

    static EglBase create(Context sharedContext, int[] configAttributes) { return new CanvasEglBase(); }

    Context getEglBaseContext();

    boolean hasSurface();

    void release();
}

/** The stand-in's base: no EGL context, so its context reports NO_CONTEXT. */
final class CanvasEglBase implements EglBase {
    private final Context context = () -> Context.NO_CONTEXT;

    @Override
    public Context getEglBaseContext() { return context; }

    @Override
    public boolean hasSurface() { return false; }

    @Override
    public void release() {}
}
