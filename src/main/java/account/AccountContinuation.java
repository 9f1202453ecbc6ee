/*
 * Resume state for AccountServiceClient.sendLoginDeviceVerification, with a LoginDeviceRequest
 * slot: invokeSuspend stores the delivered value in result, ORs the sign bit into label so its low
 * bits stay unchanged, and re-enters the method with itself.
 */
package account;

import X4.ContinuationImpl;

public final class AccountContinuation extends ContinuationImpl {
    public LoginDeviceRequest L$0;
    public int label;
    public Object result;
    public final AccountServiceClient this$0;

    public AccountContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.sendLoginDeviceVerification(null, this);
    }
}
