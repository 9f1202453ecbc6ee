/*
 * Resume state for AccountServiceClient.claimDevice, with slots for the client, an untyped Object,
 * an AccountDeviceClaimPayload and an AccountDeviceClaim: invokeSuspend stores the delivered
 * value, sets the sign bit of label without touching its low bits, and calls the method again with
 * itself.
 */
package account;

import app.account.AccountDeviceClaim;
import app.account.AccountDeviceClaimPayload;
import X4.ContinuationImpl;

public final class TwoStepContinuation extends ContinuationImpl {
    public AccountServiceClient L$0;
    public Object L$1;
    public AccountDeviceClaimPayload L$2;
    public AccountDeviceClaim L$3;
    public Object result;
    public int label;
    public final AccountServiceClient this$0;

    public TwoStepContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.claimDevice(this);
    }
}
