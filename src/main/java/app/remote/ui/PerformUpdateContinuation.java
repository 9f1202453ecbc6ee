/*
 * Resumes ControllerViewModel.performUpdate across suspensions, keeping the view model and the
 * last result in this object between calls.
 */
package app.remote.ui;

import app.core.coroutines.jvm.ContinuationImpl;
import com.obdavan.remote.controller.ControllerViewModel;

public final class PerformUpdateContinuation extends ContinuationImpl {
    public final ControllerViewModel viewModel;
    public ControllerViewModel model;
    public Object result;
    public int label;

    public PerformUpdateContinuation(ControllerViewModel var1, ContinuationImpl var2) {
        super(var2);
        this.viewModel = var1;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags this object as a resuming continuation, so that performUpdate continues from its
        // saved label instead of starting over.
        this.label |= Integer.MIN_VALUE;
        ControllerViewModel.Companion var2 = ControllerViewModel.Companion;
        ControllerViewModel v2 = this.viewModel;
        return v2.performUpdate(null, null, null, null, this);
    }
}
