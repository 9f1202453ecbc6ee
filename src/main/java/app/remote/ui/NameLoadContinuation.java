package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class NameLoadContinuation extends ContinuationImpl {
    public final ControllerViewModel model;
    public String name;
    public Object result;
    public int state;
    public ControllerViewModel ownerModel;

    public NameLoadContinuation(ControllerViewModel model, ContinuationImpl continuation) {
        super(continuation);
        this.model = model;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets bit 31 while keeping the low bits: 1 becomes 0x80000001. isHostOnline gets null and
        // this object.
        this.state |= Integer.MIN_VALUE;
        return this.model.isHostOnline(null, this);
    }
}
