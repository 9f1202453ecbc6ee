/*
 * Resume state for AccountServiceClient.fetchPlanCatalog, with no extra slots: invokeSuspend
 * records the delivered value, sets label's sign bit so its low bits stay, and calls the method
 * again with itself.
 */
package account;

import X4.ContinuationImpl;

public final class UnpairContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final AccountServiceClient this$0;

    public UnpairContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.fetchPlanCatalog(this);
    }
}
