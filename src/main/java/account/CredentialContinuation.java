/*
 * Resume state for SessionManager.getValidSession, with an Object slot and an x5.c_2 slot:
 * invokeSuspend saves the delivered value, sets label's sign bit leaving the low bits intact, and
 * calls the method again with itself.
 */
package account;

import X4.ContinuationImpl;

public final class CredentialContinuation extends ContinuationImpl {
    public Object L$0;
    public x5.c_2 L$1;
    public int label;
    public Object result;
    public final SessionManager this$0;

    public CredentialContinuation(SessionManager sessionManager, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.getValidSession(this);
    }
}
