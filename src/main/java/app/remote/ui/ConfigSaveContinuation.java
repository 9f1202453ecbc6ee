package app.remote.ui;

import app.session.Permit;
import app.session.SessionController;

import com.obdavan.remote.controller.ControllerViewModel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConfigSaveContinuation extends ContinuationImpl {
    public Permit config;
    public final ControllerViewModel model;
    public Object result;
    public int state;
    public SessionController request;
    public ControllerViewModel ownerModel;

    public ConfigSaveContinuation(ControllerViewModel model, ContinuationImpl continuation) {
        super(continuation);
        this.model = model;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit, so 0 becomes 0x80000000 and 2 becomes 0x80000002.
        // sendTvControlCommand gets two nulls and this object.
        this.state |= Integer.MIN_VALUE;
        return this.model.sendTvControlCommand(null, null, this);
    }
}
