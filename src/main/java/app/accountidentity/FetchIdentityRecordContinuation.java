/*
 * Holds the suspended state of SecureAccountSessionStore.saveCheckpoint while it waits: a saved
 * object, an AccountDirectoryCheckpoint, a held Mutex, the result and the step label.
 */
package app.accountidentity;

import continuation.ContinuationImpl;

import app.account.AccountDirectoryCheckpoint;

import sync.Mutex;

public final class FetchIdentityRecordContinuation extends ContinuationImpl {
    public Object L$0;
    public AccountDirectoryCheckpoint L$1;
    public Mutex mutex;
    public Object result;
    public int label;
    public final SecureAccountSessionStore this$0;

    public FetchIdentityRecordContinuation(SecureAccountSessionStore secureAccountSessionStore, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = secureAccountSessionStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // On resume saveCheckpoint is re-entered with null as its first argument and this frame as
        // the continuation. The sign bit set on label just above marks this frame as one being
        // resumed.
        return this.this$0.saveCheckpoint(null, this);
    }
}
