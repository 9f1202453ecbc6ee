/*
 * Resume state for ControllerViewModel.selectCaptureSource. invokeSuspend saves the value it is
 * resumed with in result, sets the top bit of label, and calls the static method again with the
 * captured model, a null second argument and this object.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import com.obdavan.remote.controller.remote.RemoteCaptureSource;

public final class SelectCaptureSourceContinuation extends X4.c_2 {
    public ControllerViewModel viewModel;
    public Object pending;
    public Object pendingValue;
    public RemoteCaptureSource source;
    public Object result;
    public int label;
    public final ControllerViewModel model;

    public SelectCaptureSourceContinuation(ControllerViewModel model, X4.c_2 completion) {
        super(completion);
        this.model = model;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return ControllerViewModel.selectCaptureSource(this.model, null, this);
    }
}
