/*
 * Holds the suspended state of IdentityManager.initialize while it waits: the manager, a
 * DeviceRecord, the resumed result and the step label. When resumed, it calls initialize again
 * with itself.
 */
package app.accountidentity;

import continuation.ContinuationImpl;

import sync.DeviceRecord;

public final class SaveRecordContinuation extends ContinuationImpl {
    public IdentityManager L$0;
    public DeviceRecord L$1;
    public Object result;
    public int label;
    public final IdentityManager this$0;

    public SaveRecordContinuation(IdentityManager identityManager, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = identityManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.initialize(this);
    }
}
