/*
 * Resume state for ControllerViewModel.awaitSecureRoute. invokeSuspend records the value it
 * receives in result and calls back into that method with this object.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class AwaitSecureRouteContinuation extends X4.c_2 {
    public ControllerViewModel viewModel;
    public String hostId;
    public Object value;
    public Object result;
    public int label;
    public final ControllerViewModel model;

    public AwaitSecureRouteContinuation(ControllerViewModel model, X4.c_2 completion) {
        super(completion);
        this.model = model;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of label before awaitSecureRoute is entered again.
        this.label |= Integer.MIN_VALUE;
        return this.model.awaitSecureRoute(this);
    }
}
