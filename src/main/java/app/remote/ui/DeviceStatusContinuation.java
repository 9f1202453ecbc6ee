package app.remote.ui;

import app.session.Permit;
import app.session.SessionController;

import com.obdavan.remote.controller.ControllerViewModel;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * model is fixed at construction. The other fields are public and start as null or 0.
 */
public final class DeviceStatusContinuation extends ContinuationImpl {
    public SessionController config;
    public RemotePowerTarget device;
    public Object result;
    public Permit status;
    public int state;
    public final ControllerViewModel model;
    public ControllerViewModel ownerModel;

    public DeviceStatusContinuation(ControllerViewModel model, ContinuationImpl continuation) {
        super(continuation);
        this.model = model;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit and keeps the low bits, so a state of 2 becomes 0x80000002. The call
        // gets nulls and this object.
        this.state |= Integer.MIN_VALUE;
        Companion companion = ControllerViewModel.Companion;
        return this.model.resolveDeviceStatus(null, null, this);
    }
}
