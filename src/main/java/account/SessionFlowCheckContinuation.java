/*
 * Resume state for SessionManager.lockSession, with an Object slot and an x5.a_2 slot:
 * invokeSuspend stores the delivered value, sets label's sign bit without touching its low bits,
 * and calls the method again with itself.
 */
package account;

import X4.ContinuationImpl;

public final class SessionFlowCheckContinuation extends ContinuationImpl {
    public Object L$0;
    public x5.a_2 L$1;
    public Object result;
    public int label;
    public final SessionManager this$0;

    public SessionFlowCheckContinuation(SessionManager sessionManager, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.lockSession(this);
    }
}
