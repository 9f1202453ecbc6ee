/*
 * A mutable box for one SurfaceViewRenderer, null until assigned.
 */
package app.remote.ui;

import org.webrtc.SurfaceViewRenderer;

public final class RendererHolder {
    public SurfaceViewRenderer renderer;
}
