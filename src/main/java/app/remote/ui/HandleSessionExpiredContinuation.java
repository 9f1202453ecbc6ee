/*
 * Resume state for ControllerViewModel.handleSessionExpired. invokeSuspend stores the incoming
 * value in result, sets the top bit of label, and calls the static method again with the captured
 * model, a null second argument and this object.
 */
package app.remote.ui;

import lan.ControllerLanSession;
import com.obdavan.remote.controller.ControllerViewModel;

public final class HandleSessionExpiredContinuation extends X4.c_2 {
    public ControllerViewModel viewModel;
    public ControllerLanSession session;
    public Object result;
    public int label;
    public final ControllerViewModel model;

    public HandleSessionExpiredContinuation(ControllerViewModel model, X4.c_2 completion) {
        super(completion);
        this.model = model;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return ControllerViewModel.handleSessionExpired(this.model, null, this);
    }
}
