/*
 * Resume state for ControllerViewModel.sendCommand. invokeSuspend stores the received value in
 * result, sets the top bit of label, and calls sendCommand on the captured model with two nulls
 * and this object.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class SendCommandContinuation extends X4.c_2 {
    public ControllerViewModel viewModel;
    public String command;
    public Object result;
    public int label;
    public final ControllerViewModel model;

    public SendCommandContinuation(ControllerViewModel model, X4.c_2 completion) {
        super(completion);
        this.model = model;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.model.sendCommand(null, null, this);
    }
}
