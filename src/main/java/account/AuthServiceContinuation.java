/*
 * Resume state for AccountServiceClient.cancelAccountDeletion, with a slot typed as the client:
 * invokeSuspend keeps the delivered value in result, sets label's sign bit while keeping its low
 * bits, and re-enters with a null argument.
 */
package account;

import X4.ContinuationImpl;

public final class AuthServiceContinuation extends ContinuationImpl {
    public AccountServiceClient L$0;
    public int label;
    public Object result;
    public final AccountServiceClient this$0;

    public AuthServiceContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.cancelAccountDeletion(null, this);
    }
}
