/*
 * Resume state for ControllerViewModel.loadDeviceIdentity. invokeSuspend saves the value it gets
 * in result, sets the top bit of label, and calls loadDeviceIdentity again on the captured model
 * with this object.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class LoadDeviceIdentityContinuation extends X4.c_2 {
    public ControllerViewModel viewModel;
    public Object result;
    public int label;
    public final ControllerViewModel model;

    public LoadDeviceIdentityContinuation(ControllerViewModel model, X4.c_2 completion) {
        super(completion);
        this.model = model;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.model.loadDeviceIdentity(this);
    }
}
