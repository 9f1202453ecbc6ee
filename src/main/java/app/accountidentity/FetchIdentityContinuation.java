/*
 * Holds the suspended state of SecureAccountSessionStore.saveSessionAsync while it waits: a saved
 * object, a SessionSecretRecord, a held Mutex, the result and the step label.
 */
package app.accountidentity;

import continuation.ContinuationImpl;

import app.account.SessionSecretRecord;

import sync.Mutex;

public final class FetchIdentityContinuation extends ContinuationImpl {
    public Object L$0;
    public SessionSecretRecord L$1;
    public Mutex mutex;
    public Object result;
    public int label;
    public final SecureAccountSessionStore this$0;

    public FetchIdentityContinuation(SecureAccountSessionStore secureAccountSessionStore, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = secureAccountSessionStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // On resume the method is re-entered with null as its first argument and this frame as the
        // continuation. The frame's own fields carry the state between calls.
        return this.this$0.saveSessionAsync(null, this);
    }
}
