/*
 * Resume state for AccountServiceClient.confirmLoginDeviceCode, with a LoginDeviceRequest slot:
 * invokeSuspend stores the delivered value in result, sets label's sign bit so its low bits stay,
 * and re-enters with a null argument and itself.
 */
package account;

import X4.ContinuationImpl;

public final class SettingsContinuation extends ContinuationImpl {
    public LoginDeviceRequest L$0;
    public Object result;
    public int label;
    public final AccountServiceClient this$0;

    public SettingsContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.confirmLoginDeviceCode(null, this);
    }
}
