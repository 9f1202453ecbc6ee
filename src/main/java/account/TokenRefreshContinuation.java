/*
 * Resume state for PhoneLoginService.sendVerificationCode, with no extra slots: invokeSuspend
 * keeps the delivered value, sets the sign bit of label leaving its low bits unchanged, and
 * re-enters with a null argument.
 */
package account;

import X4.ContinuationImpl;

public final class TokenRefreshContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final PhoneLoginService this$0;

    public TokenRefreshContinuation(PhoneLoginService phoneLoginService, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = phoneLoginService;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.sendVerificationCode(null, this);
    }
}
