/*
 * Resume state for AccountServiceClient.scanQrLogin, with a String slot and a QrLoginValidatorsKt
 * slot: invokeSuspend stores the delivered value in result, sets the sign bit of label keeping its
 * low bits, and re-enters with a null argument and itself.
 */
package account;

import app.login.QrLoginValidatorsKt;
import X4.ContinuationImpl;

public final class CredentialCheckContinuation extends ContinuationImpl {
    public String L$0;
    public QrLoginValidatorsKt L$1;
    public Object result;
    public int label;
    public final AccountServiceClient this$0;

    public CredentialCheckContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.scanQrLogin(null, this);
    }
}
