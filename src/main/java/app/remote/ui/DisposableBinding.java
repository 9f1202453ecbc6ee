/*
 * Undoes registrations made for a composed UI element when Compose disposes the effect; kind picks
 * which objects the four stored references hold. Kind 0 detaches a surface callback from a
 * FrameRenderView and calls the SessionValidator frame-rate and refresh-mode helpers with null.
 * Kind 1 and every other value remove a lifecycle observer and unregister an AnimatorScaleObserver
 * from the content resolver of the context, differing only in the observer type cast.
 */
package app.remote.ui;

import androidx.lifecycle.Lifecycle;

import androidx.compose.runtime.DisposableEffectResult;
import android.app.Activity;
import android.content.Context;
import android.view.Display;
import app.session.SessionValidator;

public final class DisposableBinding implements DisposableEffectResult {
    public final Context context;
    public final Object listener;
    public final Object observer;
    public final Object view;

    public DisposableBinding(Object obj, Object obj2, Context context, Object obj3, int i) {
        this.kind = i;
        this.view = obj;
        this.listener = obj2;
        this.context = context;
        this.observer = obj3;
    }

    @Override
    public final void dispose() {
        switch (this.kind) {
            case 0:
                FrameRenderView frameRenderView = (FrameRenderView) this.view;
                frameRenderView
                        .getHolder()
                        .removeCallback((SurfaceCallbackAdapter) this.listener);
                SessionValidator.applyFrameRate(
                        frameRenderView.getHolder().getSurface(), null);
                // context must be null or an Activity: null makes the window argument null, while
                // any other non-Activity context throws ClassCastException here.
                Activity context = (Activity) this.context;
                SessionValidator.applyRefreshMode(
                        context == null ? null : context.getWindow(),
                        (Display) this.observer,
                        null);
                break;
            case 1:
                Lifecycle w2 = (Lifecycle) this.view;
                w2.removeObserver((LifecycleEventAdapter) this.listener);
                // Unlike kind 0, this path does not check context for null, so a null context
                // throws NullPointerException after the lifecycle observer has already been
                // removed.
                this.context
                        .getContentResolver()
                        .unregisterContentObserver((AnimatorScaleObserver) this.observer);
                break;
            default:
                Lifecycle owner = (Lifecycle) this.view;
                owner.removeObserver((LifecycleStateObserver) this.listener);
                this.context
                        .getContentResolver()
                        .unregisterContentObserver((AnimatorScaleObserver) this.observer);
                break;
        }
    }

    public final int kind;
}
