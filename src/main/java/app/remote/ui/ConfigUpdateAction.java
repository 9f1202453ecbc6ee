/*
 * Draws SessionScreens.SessionIcon for a stored ConnectionRecordView when invoked with a Composer.
 * Both mode branches make the same call.
 */
package app.remote.ui;

import account.ConnectionRecordView;
import app.core.functions.Function2;
import app.core.types.Unit;
import app.ui.runtime.Composer;
import app.ui.runtime.ComposerKt;

public final class ConfigUpdateAction implements Function2 {
   public final int mode;
   public final ConnectionRecordView config;

   /**
    * mode comes from the third argument. The middle int is not stored.
    */
   public ConfigUpdateAction(ConnectionRecordView var1, int var2, int var3) {
      this.mode = var3;
      this.config = var1;
   }

   @Override
   public final Object invoke(Object var1, Object var2) {
      Unit var3 = Unit.INSTANCE;
      int var4 = this.mode;
      Composer var5 = (Composer)var1;
      ((Number)var2).intValue();
      // The incoming flags are unboxed and then ignored. The icon always receives
      // updateChangedFlags(1).
      int var6 = ComposerKt.updateChangedFlags(1);
      switch(var4) {
         case 0:
            SessionScreens.SessionIcon(this.config, var5, var6);
            break;
         default:
            SessionScreens.SessionIcon(this.config, var5, var6);
      }

      return var3;
   }
}
