/*
 * Holds the suspended state of IdentityManager.currentAccount. It keeps only the resumed result
 * and the step label, because no other value has to survive a suspension.
 */
package app.accountidentity;

import continuation.ContinuationImpl;

public final class LoadRecordContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final IdentityManager this$0;

    public LoadRecordContinuation(IdentityManager identityManager, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = identityManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.currentAccount(this);
    }
}
