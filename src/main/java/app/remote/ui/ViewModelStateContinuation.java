/*
 * Resume object for the static ControllerViewModel.runPendingCommand. After result is stored and
 * bit 31 of state is set, the model fixed at construction is passed in, with null as the second
 * argument and this object last.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class ViewModelStateContinuation extends X4.c_2 {
    public ControllerViewModel viewModel;
    public PendingCommand target;
    public Object result;
    public int state;
    public final ControllerViewModel model;

    public ViewModelStateContinuation(ControllerViewModel model, X4.c_2 continuation) {
        super(continuation);
        this.model = model;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        state |= 0x80000000;
        return ControllerViewModel.runPendingCommand(model, null, this);
    }
}
