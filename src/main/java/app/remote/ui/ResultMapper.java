/*
 * Turns a chosen ConnectionRecordFilterOption into an updated ConnectionRecordsFilter and passes
 * it to a callback. mode decides which pair of ids and names in the filter the option replaces.
 */
package app.remote.ui;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class ResultMapper implements Function1 {
   public final int mode;
   public final ControllerFunctionAdapter callback;
   public final ConnectionRecordsFilter source;

   public ResultMapper(ControllerFunctionAdapter var1, ConnectionRecordsFilter var2, int var3) {
      this.mode = var3;
      this.callback = var1;
      this.source = var2;
   }

   @Override
   public final Object invoke(Object var1) {
      int var2 = this.mode;
      // A null option yields null for both the id and the name. The chosen pair is then cleared,
      // not left unchanged.
      ConnectionRecordFilterOption var3 = (ConnectionRecordFilterOption)var1;
      switch (var2) {
         case 0: {
            // For example, an option with id "d1" and name "Desk" in mode 0 produces copy("d1",
            // "Desk", controllerDeviceId, controllerName).
            String var4 = var3 != null ? var3.getDeviceId() : null;
            String var5 = var3 != null ? var3.getName() : null;
            // Mode 0 keeps the last two fields from source and overwrites the first two. Mode 1
            // does the reverse.
            ConnectionRecordsFilter var6 = this.source.copy(var4, var5, this.source.getControllerDeviceId(), this.source.getControllerName());
            this.callback.invoke(var6);
            break;
         }
         default: {
            String var4 = var3 != null ? var3.getDeviceId() : null;
            String var5 = var3 != null ? var3.getName() : null;
            // Keeps the host id and name from source and writes the option's id and name into the
            // controller pair.
            ConnectionRecordsFilter var6 = this.source.copy(this.source.getHostDeviceId(), this.source.getHostName(), var4, var5);
            this.callback.invoke(var6);
            break;
         }
      }

      return Unit.INSTANCE;
   }
}
