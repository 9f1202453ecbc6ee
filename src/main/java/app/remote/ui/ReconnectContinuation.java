package app.remote.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation subclass for DeviceLoginHandler.submitVerificationCode
public final class ReconnectContinuation extends ContinuationImpl {
    public DeviceLoginHandler handler;
    public final DeviceLoginHandler owner;
    public int label;
    public Object result;
    public Object first;

    public ReconnectContinuation(DeviceLoginHandler owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks a resume, so submitVerificationCode continues from this frame.
        label |= 0x80000000;
        return owner.submitVerificationCode(null, this);
    }
}
