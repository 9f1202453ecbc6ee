/*
 * Holds the suspended state of SecureAccountSessionStore.clearAccountSession while it waits: the
 * resumed result, the step label, a held Mutex and one saved object. When resumed, it hands itself
 * back to that method.
 */
package app.accountidentity;

import continuation.ContinuationImpl;

import sync.Mutex;

public final class ClearSessionContinuation extends ContinuationImpl {
    public Object L$0;
    public Mutex mutex;
    public Object result;
    public int label;
    public final SecureAccountSessionStore this$0;

    public ClearSessionContinuation(SecureAccountSessionStore secureAccountSessionStore, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = secureAccountSessionStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit is set on label before re-entering clearAccountSession, so this frame's
        // label differs from any plain step number.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.clearAccountSession(this);
    }
}
