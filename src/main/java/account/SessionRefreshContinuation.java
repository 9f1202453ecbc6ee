/*
 * Resume state for AccountClient.refreshSession, with an AccountClient slot named step:
 * invokeSuspend saves the delivered value, ORs the sign bit into label keeping its low bits, and
 * re-enters with two nulls and itself.
 */
package account;

import X4.ContinuationImpl;

public final class SessionRefreshContinuation extends ContinuationImpl {
    public Object result;
    public AccountClient step;
    public int label;
    public final AccountClient this$0;

    public SessionRefreshContinuation(AccountClient accountClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.refreshSession(null, null, this);
    }
}
