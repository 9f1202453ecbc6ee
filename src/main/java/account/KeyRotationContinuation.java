/*
 * Resume state for AccountServiceClient.fetchSnapshot, with one slot typed as the client:
 * invokeSuspend saves the delivered value, sets label's sign bit leaving its low bits unchanged,
 * and calls the method again with itself.
 */
package account;

import X4.ContinuationImpl;

public final class KeyRotationContinuation extends ContinuationImpl {
    public AccountServiceClient L$0;
    public int label;
    public Object result;
    public final AccountServiceClient this$0;

    public KeyRotationContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.fetchSnapshot(this);
    }
}
