/*
 * Two-argument callback that stores eleven values from its constructor. On each invoke it forwards
 * them unchanged to PaymentSheets.show, together with the Composer passed as the first argument.
 */
package app.remote.ui;

import app.core.types.Unit;
import app.functions.Function0;
import app.functions.Function1;
import app.functions.Function2;
import app.functions.Function3;
import app.runtime.Composer;
import app.runtime.ComposerHelper;
import app.ui.Modifier;

public final class PipelineInvoker implements Function2 {

	/**
	 * These fields are passed to PaymentSheets.show in exactly the order they are declared here,
	 * from host through onFinish.
	 */
	public final PurchaseState host;
	public final ActionItem store;
	public final Function0 onStart;
	public final Function1 onChange;
	public final Function1 onStop;
	public final Function1 onError;
	public final Function0 onDone;
	public final Function0 onCancel;
	public final Modifier viewState;
	public final Function3 flow;
	public final Function0 onFinish;


   public PipelineInvoker(PurchaseState purchaseState, ActionItem actionItem, Function0 function0, Function1 function1, Function1 function1_2, Function1 function1_3, Function0 function0_2, Function0 function0_3, Modifier modifier, Function3 function3, Function0 function0_4, int flags) {
      host = purchaseState;
      store = actionItem;
      onStart = function0;
      onChange = function1;
      onStop = function1_2;
      onError = function1_3;
      onDone = function0_2;
      onCancel = function0_3;
      viewState = modifier;
      flow = function3;
      onFinish = function0_4;
   }

   /**
    * The first argument must be a Composer and the second an Integer, or a cast throws
    * ClassCastException.
    */
   @Override
   public final Object invoke(Object obj, Object obj2) {
      Composer composer2 = (Composer) obj;
      ((Integer) obj2).intValue();
      // The changed flags are computed from the constant 1, so every call passes
      // PaymentSheets.show the same value whatever the second argument holds.
      int changedFlags = ComposerHelper.updateChangedFlags(1);
      PaymentSheets.show(host, store, onStart, onChange, onStop, onError, onDone, onCancel, viewState, flow, onFinish, composer2, changedFlags);
      return Unit.INSTANCE;
   }
}
