package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ValueLoadContinuation extends ContinuationImpl {
    public int index;
    public final ControllerViewModel model;
    public Object result;
    public int state;
    public Object value;
    public ControllerViewModel ownerModel;

    public ValueLoadContinuation(ControllerViewModel model, ContinuationImpl continuation) {
        super(continuation);
        this.model = model;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets bit 31 and keeps the rest, so a state of 1 reads as 0x80000001. restoreSession
        // receives model and this object.
        this.state |= Integer.MIN_VALUE;
        return ControllerViewModel.restoreSession(this.model, this);
    }
}
