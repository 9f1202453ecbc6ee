/*
 * Resume state for AccountServiceClient.scanTvPairing, with a String slot and a PairingPayloadKt
 * slot: invokeSuspend saves the delivered value in result, sets label's sign bit so the low bits
 * stay, and re-enters with a null argument and itself.
 */
package account;

import app.login.PairingPayloadKt;
import X4.ContinuationImpl;

public final class PhoneAuthContinuation extends ContinuationImpl {
    public String L$0;
    public PairingPayloadKt L$1;
    public int label;
    public Object result;
    public final AccountServiceClient this$0;

    public PhoneAuthContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.scanTvPairing(null, this);
    }
}
