/*
 * Resume state for SessionManager.reportFailure, with a SessionManager slot and a String slot:
 * invokeSuspend keeps the delivered value, sets label's sign bit while its low bits stay, and
 * re-enters with two nulls and itself.
 */
package account;

import X4.ContinuationImpl;

public final class DeviceIdContinuation extends ContinuationImpl {
    public SessionManager L$0;
    public String L$1;
    public Object result;
    public int label;
    public final SessionManager this$0;

    public DeviceIdContinuation(SessionManager sessionManager, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = sessionManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.reportFailure(null, null, this);
    }
}
