/*
 * Resume state for AccountClient.execute, with no extra slots: invokeSuspend keeps the delivered
 * value, sets label's sign bit while its low bits stay, and re-enters with a null argument.
 */
package account;

import X4.ContinuationImpl;

public final class LoginStepContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final AccountClient this$0;

    public LoginStepContinuation(AccountClient accountClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.execute(null, this);
    }
}
