package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ModelUpdateContinuation extends ContinuationImpl {
    public final ControllerViewModel model;
    public Object result;
    public int state;

    public ModelUpdateContinuation(ControllerViewModel model, Continuation continuation) {
        super(continuation);
        this.model = model;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit over the existing low bits, so 0 becomes 0x80000000.
        // requestProductFeedback receives model and this object.
        this.state |= Integer.MIN_VALUE;
        return ControllerViewModel.requestProductFeedback(this.model, this);
    }
}
