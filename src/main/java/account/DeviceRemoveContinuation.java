/*
 * Resume state for AccountClient.verifyPhoneCode, with a slot typed as the client: invokeSuspend
 * saves the delivered value, sets label's sign bit without touching its low bits, and re-enters
 * with three nulls and itself.
 */
package account;

import X4.ContinuationImpl;

public final class DeviceRemoveContinuation extends ContinuationImpl {
    public AccountClient L$0;
    public int label;
    public Object result;
    public final AccountClient this$0;

    public DeviceRemoveContinuation(AccountClient accountClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.verifyPhoneCode(null, null, null, this);
    }
}
