/*
 * Runs the cleanup for a composition effect when it leaves the composition. kind selects how the
 * stored target is released: a video track renderer, a callback, or a frame view.
 */
package app.remote.ui;

import androidx.compose.runtime.DisposableEffectResult;
import kotlin.jvm.functions.Function1;

import org.webrtc.SurfaceViewRenderer;

public final class DisposableAction implements DisposableEffectResult {
   public final int kind;
   public final Object target;

   public DisposableAction(int var1, Object var2) {
      this.kind = var1;
      this.target = var2;
   }

   @Override
   public final void dispose() {
      int var1 = this.kind;
      switch(var1) {
         case 0:
             VideoTrackRenderer var16 = (VideoTrackRenderer)this.target;
             if (var16 != null) {
                 SurfaceViewRenderer var18 = var16.renderer;
                 if (var18 != null) {
                     var18.release();
                 }

                 // Clearing the field after release means a second dispose finds null and does not
                 // call release on the same SurfaceViewRenderer again. A null target is skipped
                 // entirely.
                 var16.renderer = (SurfaceViewRenderer)null;
             }

             return;
         // The target must be a Function1. It is called with null, which clears whatever it had
         // set.
         case 1:
             ((Function1)this.target).invoke((Object)null);
             return;
         // The target must be a FrameRenderView, and it is released directly.
         case 2:
             ((FrameRenderView)this.target).release();
             return;
         default:
             // The other kinds released library state (result launchers, sheets, dialogs, popups,
             // insets); the libraries release their own.
             return;
      }
   }
}
