package app.remote.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation subclass for DeviceLoginHandler.submitPhoneNumber
public final class ErrorHandlingContinuation extends ContinuationImpl {
    public DeviceLoginHandler handler;
    public Throwable error;
    public DeviceVerificationUiState state;
    public final DeviceLoginHandler owner;
    public int label;
    public Object result;

    public ErrorHandlingContinuation(DeviceLoginHandler owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit so that submitPhoneNumber resumes from this saved frame instead of
        // starting fresh.
        label |= 0x80000000;
        return owner.submitPhoneNumber(null, this);
    }
}
