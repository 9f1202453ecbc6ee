/*
 * Resume state for PhoneLoginService.submitVerificationCode, with no extra slots: invokeSuspend
 * saves the delivered value, ORs Integer.MIN_VALUE into label keeping its low bits, and re-enters
 * with three nulls and itself.
 */
package account;

import X4.ContinuationImpl;

public final class TokenRevokeContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final PhoneLoginService this$0;

    public TokenRevokeContinuation(PhoneLoginService phoneLoginService, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = phoneLoginService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.submitVerificationCode(null, null, null, this);
    }
}
