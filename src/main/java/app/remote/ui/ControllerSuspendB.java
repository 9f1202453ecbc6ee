/*
 * Continuation object for ControllerViewModel.refreshSources. It holds six untyped argument slots,
 * a flag, a label and the view model as public mutable fields that persist across a suspension.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ControllerSuspendB extends ContinuationImpl {

    public final ControllerViewModel model;
    public Object arg3;
    public Object arg5;
    public Object arg6;
    public Object arg2;
    public boolean flag;
    public Object arg4;
    public ControllerViewModel viewModel;
    public int state;
    public Object result;
    public Object arg1;

    public ControllerSuspendB(ControllerViewModel model, ContinuationImpl completion) {
        super(completion);
        this.model = model;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit of state is set by the OR, so a label already held in the lower bits
        // survives; for example, 2 becomes 0x80000002.
        this.state |= Integer.MIN_VALUE;
        ControllerViewModel.Companion companion = ControllerViewModel.Companion;
        ControllerViewModel model = this.model;
        // Re-entry passes null, null, false and null for the four leading parameters, and this
        // object last.
        return model.refreshSources(null, null, false, null, this);
    }
}
