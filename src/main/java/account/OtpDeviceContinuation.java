/*
 * Resume state for AccountServiceClient.decideTvPairing, with slots for a String, a Credential and
 * a PairingPayloadKt: invokeSuspend saves the delivered value, sets label's sign bit leaving its
 * low bits unchanged, and re-enters with two nulls, false and itself.
 */
package account;

import app.login.Credential;
import app.login.PairingPayloadKt;
import X4.ContinuationImpl;

public final class OtpDeviceContinuation extends ContinuationImpl {
    public String L$0;
    public Credential L$1;
    public PairingPayloadKt L$2;
    public Object result;
    public int label;
    public final AccountServiceClient this$0;

    public OtpDeviceContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.decideTvPairing(null, null, false, this);
    }
}
