/*
 * Resume state for AccountServiceClient.requestAccountDeletion, with a slot typed as the client:
 * invokeSuspend keeps the delivered value, sets label's sign bit while its low bits stay, and
 * re-enters with null, false and itself.
 */
package account;

import X4.ContinuationImpl;

public final class RecoveryContinuation extends ContinuationImpl {
    public AccountServiceClient L$0;
    public Object result;
    public int label;
    public final AccountServiceClient this$0;

    public RecoveryContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.requestAccountDeletion(null, false, this);
    }
}
