/*
 * Resume state for AccountServiceClient.fetchDeletionRequest, with one slot typed as the client:
 * invokeSuspend saves the delivered value, sets the sign bit of label without touching its low
 * bits, then calls the method again with itself.
 */
package account;

import X4.ContinuationImpl;

public final class AccountDeleteContinuation extends ContinuationImpl {
    public AccountServiceClient L$0;
    public Object result;
    public int label;
    public final AccountServiceClient this$0;

    public AccountDeleteContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.fetchDeletionRequest(this);
    }
}
