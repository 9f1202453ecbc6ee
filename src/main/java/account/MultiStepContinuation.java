/*
 * Resume state for SessionManager.refreshSession, with three Object slots, a SessionState slot and
 * an AccountClient slot: invokeSuspend stores the delivered value, sets the sign bit of label
 * keeping its low bits, and calls the method again.
 */
package account;

import X4.ContinuationImpl;

public final class MultiStepContinuation extends ContinuationImpl {
    public Object L$0;
    public Object L$1;
    public Object L$2;
    public SessionState L$3;
    public AccountClient L$4;
    public Object result;
    public int label;
    public final SessionManager this$0;

    public MultiStepContinuation(SessionManager sessionManager, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.refreshSession(this);
    }
}
