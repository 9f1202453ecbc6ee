/*
 * Forwards WebRTC's first-frame callback to the FrameRenderView's listener and ignores resolution
 * changes.
 */
package app.remote.ui;

import org.webrtc.RendererCommon;
import kotlin.jvm.functions.Function0;

public final class RendererEventsBridge implements RendererCommon.RendererEvents {
    public final FrameRenderView renderer;

    public RendererEventsBridge(FrameRenderView renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void onFirstFrameRendered() {
        // Looked up at each event, so a listener set or cleared later is honoured; a null listener
        // means nothing runs.
        Function0 firstFrameListener = renderer.getFirstFrameListener();
        if (firstFrameListener != null) {
            firstFrameListener.invoke();
        }
    }

    @Override
    public final void onFrameResolutionChanged(int width, int height, int rotation) {}
}
