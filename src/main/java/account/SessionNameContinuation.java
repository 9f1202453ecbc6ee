/*
 * Resume state for SessionManager.loadSession, with Object, String and x5.a_2 slots: invokeSuspend
 * stores the delivered value, sets label's sign bit while keeping its low bits, and re-enters with
 * a null argument and itself.
 */
package account;

import X4.ContinuationImpl;

public final class SessionNameContinuation extends ContinuationImpl {
    public Object L$0;
    public String L$1;
    public x5.a_2 L$2;
    public Object result;
    public int label;
    public final SessionManager this$0;

    public SessionNameContinuation(SessionManager sessionManager, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.loadSession(null, this);
    }
}
