/*
 * Resume object for ControllerViewModel.validatePng. invokeSuspend stores the value, sets bit 31
 * of state (for example, turning 1 into 0x80000001), and calls validatePng with this object.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class ViewModelAsyncContinuation extends X4.c_2 {
    public p5.n_2 job;
    public Object result;
    public final ControllerViewModel viewModel;
    public int state;

    public ViewModelAsyncContinuation(ControllerViewModel model, X4.c_2 continuation) {
        super(continuation);
        this.viewModel = model;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        state |= 0x80000000;
        return viewModel.validatePng(null, null, null, this);
    }
}
