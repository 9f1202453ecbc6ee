package app.remote.ui;

import app.account.AccountProviderSnapshot;
import app.account.AccountPublicSummary;

import com.obdavan.remote.controller.ControllerViewModel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * model is fixed at construction. The remaining fields are public and start as null, false or 0.
 */
public final class SessionRequestContinuation extends ContinuationImpl {
    public boolean flag;
    public final ControllerViewModel model;
    public AccountProviderSnapshot request;
    public AccountPublicSummary session;
    public Object result;
    public int state;
    public Object value;
    public ControllerViewModel ownerModel;

    public SessionRequestContinuation(ControllerViewModel model, ContinuationImpl continuation) {
        super(continuation);
        this.model = model;
    }

    @Override public final Object invokeSuspend(Object value) {
        this.value = value;
        // Sets bit 31 without touching the low bits: a state of 3 becomes 0x80000003.
        // pairAccountDevice gets null, false and this object.
        this.state |= Integer.MIN_VALUE;
        Companion companion = ControllerViewModel.Companion;
        return this.model.pairAccountDevice(null, false, this);
    }
}
