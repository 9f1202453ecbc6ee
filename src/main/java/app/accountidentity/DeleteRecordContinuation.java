/*
 * Holds the suspended state of IdentityManager.forget while it waits: the manager, another saved
 * object, a DeviceRecord, the resumed result and the step label. When resumed, it calls forget
 * again with itself.
 */
package app.accountidentity;

import continuation.ContinuationImpl;

import sync.DeviceRecord;

public final class DeleteRecordContinuation extends ContinuationImpl {
    public IdentityManager L$0;
    public Object L$1;
    public DeviceRecord L$2;
    public Object result;
    public int label;
    public final IdentityManager this$0;

    public DeleteRecordContinuation(IdentityManager identityManager, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = identityManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit is set on label before re-entering forget, keeping the step number in the
        // low bits.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.forget(this);
    }
}
