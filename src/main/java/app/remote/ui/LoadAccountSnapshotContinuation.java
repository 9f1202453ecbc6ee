/*
 * Saves the progress of ControllerViewModel.loadAccountSnapshot, including its session, lists and
 * index, between suspensions. invokeSuspend resumes that function with this object.
 */
package app.remote.ui;

import app.core.coroutines.jvm.ContinuationImpl;
import com.obdavan.remote.controller.ControllerViewModel;

import java.util.List;

public final class LoadAccountSnapshotContinuation extends ContinuationImpl {
   public Object first;
   public AccountSession session;
   public ControllerViewModel model;
   public Object second;
   public Object third;
   public String name;
   public List rows;
   public List items;
   public int index;
   public Object result;
   public int label;
   public final ControllerViewModel viewModel;

   public LoadAccountSnapshotContinuation(ControllerViewModel var1, ContinuationImpl var2) {
      super(var2);
      this.viewModel = var1;
   }

   @Override
   public final Object invokeSuspend(Object var1) {
      this.result = var1;
      // The sign bit marks this continuation as resuming. loadAccountSnapshot can then tell it
      // apart from a fresh call and read its saved fields in place of the null argument.
      this.label |= Integer.MIN_VALUE;
      return ControllerViewModel.loadAccountSnapshot(this.viewModel, null, this);
   }
}
