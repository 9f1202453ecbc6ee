/*
 * Resume state for AccountClient.checkExists, with no extra slots: invokeSuspend saves the
 * delivered value in result, ORs Integer.MIN_VALUE into label without changing its low bits, and
 * calls the method again.
 */
package account;

import X4.ContinuationImpl;

public final class LoginStepRetryContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final AccountClient this$0;

    public LoginStepRetryContinuation(AccountClient accountClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.checkExists(this);
    }
}
