/*
 * Resume state for AccountServiceClient.decideQrLogin, with slots for a String, a Credential and a
 * QrLoginValidatorsKt: invokeSuspend records the delivered value, ORs the sign bit into label
 * keeping the low bits, and re-enters with two nulls, false and itself.
 */
package account;

import app.login.Credential;
import app.login.QrLoginValidatorsKt;
import X4.ContinuationImpl;

public final class OtpVerifyContinuation extends ContinuationImpl {
    public String L$0;
    public Credential L$1;
    public QrLoginValidatorsKt L$2;
    public Object result;
    public int label;
    public final AccountServiceClient this$0;

    public OtpVerifyContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.decideQrLogin(null, null, false, this);
    }
}
