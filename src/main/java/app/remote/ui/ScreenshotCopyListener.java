/*
 * Finishes a PixelCopy of a SurfaceViewRenderer into a Bitmap by handing the bitmap, or null, to a
 * callback.
 */
package app.remote.ui;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import kotlin.jvm.functions.Function1;
import org.webrtc.SurfaceViewRenderer;

public final class ScreenshotCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final RendererHolder holder;
    public final SurfaceViewRenderer renderer;
    public final Function1<? super Bitmap, ?> callback;
    public final Bitmap bitmap;

    public ScreenshotCopyListener(RendererHolder rendererHolder, SurfaceViewRenderer surfaceViewRenderer, Function1<? super Bitmap, ?> controllerAction, Bitmap bitmap) {
        this.holder = rendererHolder;
        this.renderer = surfaceViewRenderer;
        this.callback = controllerAction;
        this.bitmap = bitmap;
    }

    @Override
    public final void onPixelCopyFinished(int i) {
        Function1<? super Bitmap, ?> controllerAction = this.callback;
        Bitmap bitmap = this.bitmap;
        // Status 0 is PixelCopy.SUCCESS. The bitmap is delivered only if the copy succeeded and
        // the holder still points at the copied renderer, so a renderer swapped during the copy
        // yields null.
        if (i == 0 && holder.renderer == this.renderer) {
            controllerAction.invoke(bitmap);
            return;
        }
        // Recycled before the callback is told null, so the callback never receives a recycled
        // bitmap.
        bitmap.recycle();
        controllerAction.invoke(null);
    }
}
