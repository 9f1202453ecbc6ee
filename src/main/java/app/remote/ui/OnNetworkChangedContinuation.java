/*
 * Resume state for ControllerViewModel.onNetworkChanged. invokeSuspend keeps the received value in
 * result, sets the top bit of label, and calls the static method again with the model, a null
 * second argument and this object.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import app.network.ControllerNetworkState;

public final class OnNetworkChangedContinuation extends X4.c_2 {
    public ControllerViewModel viewModel;
    public ControllerNetworkState state;
    public Object result;
    public int label;
    public final ControllerViewModel model;

    public OnNetworkChangedContinuation(ControllerViewModel model, V4.d_2 continuation) {
        super(continuation);
        this.model = model;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return ControllerViewModel.onNetworkChanged(this.model, null, this);
    }
}
