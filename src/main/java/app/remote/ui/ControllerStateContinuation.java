/*
 * Holds the locals of ControllerViewModel.applyAccountDirectory across its suspension points. On
 * resumption it stores the result and calls that method again with itself as the continuation.
 */
package app.remote.ui;

import app.account.AccountProviderSnapshot;
import app.core.coroutines.jvm.ContinuationImpl;
import com.obdavan.remote.controller.ControllerViewModel;

public final class ControllerStateContinuation extends ContinuationImpl {
   public Object first;
   public Object second;
   public Object third;
   public Object fourth;
   public AccountProviderSnapshot snapshot;
   public ControllerViewModel model;
   public int stage;
   public Object result;
   public int label;
   public final ControllerViewModel viewModel;

   public ControllerStateContinuation(ControllerViewModel var1, ContinuationImpl var2) {
      super(var2);
      this.viewModel = var1;
   }

   @Override
   public final Object invokeSuspend(Object var1) {
      this.result = var1;
      // The sign bit tells applyAccountDirectory that it is resuming with this object. The stored
      // fields then supply its saved progress, in place of the null arguments.
      this.label |= Integer.MIN_VALUE;
      Companion var2 = ControllerViewModel.Companion;
      return this.viewModel.applyAccountDirectory(null, null, null, this);
   }
}
