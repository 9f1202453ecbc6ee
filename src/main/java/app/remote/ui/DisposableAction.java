package app.remote.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import android.os.Bundle;
import android.util.Log;

import app.compose.HandleGroup;
import app.compose.LauncherHolder;
import app.launchers.ResultLauncher;
import app.results.CancelHandle;
import app.results.ResultRegistry;
import app.ui.effects.DisposeCallback;
import app.ui.runtime.Disposable;
import app.ui.sheet.SheetDialog;
import app.ui.state.ActiveHolder;
import app.ui.state.PendingHolder;
import app.ui.state.StackHolder;
import app.ui.window.PopupView;
import app.ui.window.WindowDialog;
import ui.edge.EdgeHost;

import java.util.HashMap;
import java.util.Iterator;

import org.webrtc.SurfaceViewRenderer;

/**
 * Release hook whose action depends on kind. target must have the type the matching case casts to.
 */
public final class DisposableAction implements Disposable {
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
             // Kind 0 is the only case that tolerates a null target. Clearing renderer after
             // release means a second dispose will not release it again.
             VideoTrackRenderer var16 = (VideoTrackRenderer)this.target;
             if (var16 != null) {
                 SurfaceViewRenderer var18 = var16.renderer;
                 if (var18 != null) {
                     var18.release();
                 }

                 var16.renderer = (SurfaceViewRenderer)null;
             }

             return;
         case 1:
             ((Function1)this.target).invoke((Object)null);
             return;
         case 2:
             ((FrameRenderView)this.target).release();
             return;
         case 3:
             ((DisposeCallback)this.target).onDispose.invoke();
             return;
         case 4:
             ((ActiveHolder)this.target).active = null;
             return;
         case 5:
             ((PendingHolder)this.target).pending = null;
             return;
         case 6:
             StackHolder var14 = (StackHolder)this.target;
             // The size is read once, so pop runs exactly as many times as there were entries when
             // disposal began.
             int var8 = var14.entries.getSize();

             for(int var4 = 0; var4 < var8; ++var4) {
                 var14.pop();
             }

             return;
         case 7:
             ResultLauncher var13 = ((LauncherHolder)this.target).launcher;
             Object var2;
             if (var13 != null) {
                 String var3 = var13.key;
                 ResultRegistry var12 = var13.registry;
                 Bundle var6 = var12.pendingResults;
                 HashMap var10 = var12.parsedPendingResults;
                 // The request-code mapping is removed only while the key is absent from
                 // launchedKeys.
                 if (!var12.launchedKeys.contains(var3)) {
                     Integer var5 = (Integer)var12.keyToRequestCode.remove(var3);
                     if (var5 != null) {
                         var12.requestCodeToKey.remove(var5);
                     }
                 }

                 var12.keyToContainers.remove(var3);
                 if (var10.containsKey(var3)) {
                     // Any pending result for the key is dropped with a warning, both the parsed
                     // copy and the one in the Bundle.
                     Log.w("ActivityResultRegistry", "Dropping pending result for request " + var3 + ": " + var10.get(var3));
                     var10.remove(var3);
                 }

                 if (var6.containsKey(var3)) {
                     Log.w("ActivityResultRegistry", "Dropping pending result for request " + var3 + ": " + var6.getParcelable(var3));
                     var6.remove(var3);
                 }

                 if (var12.keyToCallback.get(var3) != null) {
                     throw new ClassCastException();
                 }

                 var2 = Unit.INSTANCE;
             } else {
                 var2 = null;
             }

             // A holder whose launcher was never set makes dispose throw IllegalStateException
             // instead of returning silently.
             if (var2 == null) {
                 throw new IllegalStateException("Launcher has not been initialized");
             }

             return;
         case 8:
             Iterator var9 = ((HandleGroup)this.target).handles.iterator();

             while(var9.hasNext()) {
                 ((CancelHandle)var9.next()).cancel();
             }

             return;
         case 9:
             ((EdgeHost)this.target).release();
             return;
         case 10:
             SheetDialog var7 = (SheetDialog)this.target;
             // The dialog is dismissed first, then its composition is disposed. Case 11 uses the
             // same order.
             var7.dismiss();
             var7.composition.dispose();
             return;
         case 11:
             WindowDialog var11 = (WindowDialog)this.target;
             var11.dismiss();
             var11.composition.dispose();
             return;
         default:
             PopupView var15 = (PopupView)this.target;
             // The composition is disposed before the view leaves the window. removeViewImmediate
             // detaches the view synchronously.
             var15.disposeComposition();
             androidx.lifecycle.P_2.i(var15, null);
             var15.windowManager.removeViewImmediate(var15);
             return;
      }
   }
}
