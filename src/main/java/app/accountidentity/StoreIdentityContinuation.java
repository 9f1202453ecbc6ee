/*
 * Holds the suspended state of IdentityManager.remember while it waits: a saved object, an
 * AccountIdentity, a held Mutex, the result and the step label. When resumed, it calls remember
 * with null and itself.
 */
package app.accountidentity;

import continuation.ContinuationImpl;

import sync.Mutex;

public final class StoreIdentityContinuation extends ContinuationImpl {
    public Object L$0;
    public AccountIdentity L$1;
    public Mutex mutex;
    public Object result;
    public int label;
    public final IdentityManager this$0;

    public StoreIdentityContinuation(IdentityManager identityManager, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = identityManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.remember(null, this);
    }
}
