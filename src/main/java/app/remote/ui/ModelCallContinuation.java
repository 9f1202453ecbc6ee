package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ModelCallContinuation extends ContinuationImpl {
    public String nonce;
    public final ControllerViewModel viewModel;
    public int continuationState;
    public Object resultValue;
    public String token;

    public ModelCallContinuation(ControllerViewModel viewModel, ContinuationImpl continuation) {
        super(continuation);
        this.viewModel = viewModel;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.resultValue = result;
        // Sets bit 31 and keeps the low bits, so a state of 1 becomes 0x80000001. fetchState gets
        // nulls for its other arguments plus this object.
        this.continuationState |= Integer.MIN_VALUE;
        Companion companion = ControllerViewModel.Companion;
        return this.viewModel.fetchState(null, null, null, null, null, this);
    }
}
