/*
 * Continuation for ControllerViewModel.startPreview. On resume it saves the value in result, sets
 * the top bit of resultState, and calls the static startPreview again with the stored model, a
 * null argument and itself. The remaining fields, from message through fourth, are left for the
 * suspended call to hold its own values across suspensions.
 */
package app.remote.ui;

import app.account.AccountSnapshot;
import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ViewModelContinuation2 extends ContinuationImpl {
    public int resultState;
    public final ControllerViewModel model;
    public String message;
    public ControllerViewModel owner;
    public AccountSnapshot pending;
    public ControllerViewModel viewModel;
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;

    public Object result;

    public ViewModelContinuation2(ControllerViewModel model, ContinuationImpl completion) {
        super(completion);
        this.model = model;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.resultState |= Integer.MIN_VALUE;
        return ControllerViewModel.startPreview(model, null, this);
    }
}
