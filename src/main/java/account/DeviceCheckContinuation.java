/*
 * Resume state for AccountClient.requestPhoneCode, with no extra slots: invokeSuspend stores the
 * value, ORs the sign bit into label without changing its low bits, and re-enters with a null
 * argument.
 */
package account;

import X4.ContinuationImpl;

public final class DeviceCheckContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final AccountClient this$0;

    public DeviceCheckContinuation(AccountClient accountClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.requestPhoneCode(null, this);
    }
}
