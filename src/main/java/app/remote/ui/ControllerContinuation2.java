/*
 * Resume point for ControllerViewModel.refreshHostState: invokeSuspend records the resumed value,
 * sets the sign bit of label and calls refreshHostState again with this object.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class ControllerContinuation2 extends X4.c_2 {

    public final ControllerViewModel viewModel;

    public int label;
    public ControllerViewModel controller;
    public Object result;
    public String hostId;

    public ControllerContinuation2(ControllerViewModel controllerViewModel, X4.c_2 continuation) {
        super(continuation);
        this.viewModel = controllerViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The OR keeps the low bits of label and only adds the sign bit, so 2 becomes
        // Integer.MIN_VALUE | 2.
        this.label |= Integer.MIN_VALUE;
        return ControllerViewModel.refreshHostState(this.viewModel, this);
    }
}
