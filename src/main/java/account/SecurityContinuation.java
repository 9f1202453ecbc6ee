/*
 * Resume state for AccountServiceClient.fetchConnectionRecords, with a ConnectionRecordRequest
 * slot: invokeSuspend records the delivered value, sets the sign bit of label leaving its low bits
 * unchanged, and re-enters with three nulls, 0 and itself.
 */
package account;

import X4.ContinuationImpl;

public final class SecurityContinuation extends ContinuationImpl {
    public ConnectionRecordRequest L$0;
    public Object result;
    public int label;
    public final AccountServiceClient this$0;

    public SecurityContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.fetchConnectionRecords(null, null, null, 0, this);
    }
}
