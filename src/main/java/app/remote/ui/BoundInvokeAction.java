/*
 * Wraps a Function1 and an int as a no-argument function. When invoked, it boxes the int and
 * passes it to the wrapped function, then returns Unit.INSTANCE.
 */
package app.remote.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;


public final class BoundInvokeAction implements Function0 {
   public final int mode;
   public final Function1 action;
   public final int value;

   /**
    * The third argument sets mode and the second is the value passed on later. Both branches of
    * invoke make the same call.
    */
   public BoundInvokeAction(Function1 var1, int var2, int var3) {
      this.mode = var3;
      this.action = var1;
      this.value = var2;
   }

   @Override
   public final Object invoke() {
      Unit var1 = Unit.INSTANCE;
      int var2 = this.mode;
      switch (var2) {
         case 0:
             Integer var3 = this.value;
             this.action.invoke(var3);
             break;
         default:
             var3 = this.value;
             this.action.invoke(var3);
      }

      return var1;
   }
}
