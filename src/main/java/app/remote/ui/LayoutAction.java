/*
 * Recomposes one of two login-device composables from a stored verification state, two Function1
 * callbacks and one Function0. mode chooses which composable is drawn. The caller's Composer is
 * passed on with a changed-flags value of updateChangedFlags(1).
 */
package app.remote.ui;

import app.core.functions.Function0;
import app.core.functions.Function1;
import app.core.functions.Function2;
import app.core.types.Unit;
import app.ui.runtime.Composer;
import app.ui.runtime.ComposerKt;

public final class LayoutAction implements Function2 {
   public final int mode;
   public final DeviceVerificationUiState layout;
   public final Function1 onClick;
   public final Function1 onLongClick;
   public final Function0 modifier;

   /**
    * mode is taken from the last argument. The fifth int is not stored.
    */
   public LayoutAction(DeviceVerificationUiState var1, Function1 var2, Function1 var3, Function0 var4, int var5, int var6) {
      this.mode = var6;
      this.layout = var1;
      this.onClick = var2;
      this.onLongClick = var3;
      this.modifier = var4;
   }

   @Override
   public final Object invoke(Object p1, Object p2) {
      // The second invoke argument is not read, so incoming changed flags never reach the
      // composables.
      switch (this.mode) {
         case 0:
            LoginDevicesKt
                    .LoginDeviceCard(this.layout, this.onClick, this.onLongClick, this.modifier, (Composer) p1, ComposerKt.updateChangedFlags(1));
            break;
         case 1:
            LoginDevicesKt
                    .LoginDeviceVerificationContent(
                            this.layout, this.onClick, this.onLongClick, this.modifier, (Composer) p1, ComposerKt.updateChangedFlags(1)
                    );
            break;
         // Any mode other than 0 or 1 falls back to the card view, the same as mode 0.
         default:
            LoginDevicesKt
                    .LoginDeviceCard(this.layout, this.onClick, this.onLongClick, this.modifier, (Composer) p1, ComposerKt.updateChangedFlags(1));
      }

      return Unit.INSTANCE;
   }
}
