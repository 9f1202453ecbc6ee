/*
 * Resume state for AccountServiceClient.sendRequest, with slots for the client, two Strings and a
 * D5.z_2: invokeSuspend stores the delivered value, ORs the sign bit into label keeping its low
 * bits, and re-enters with three nulls and itself.
 */
package account;

import X4.ContinuationImpl;

public final class LoginCodeContinuation extends ContinuationImpl {
    public AccountServiceClient L$0;
    public String L$1;
    public String L$2;
    public D5.z_2 L$3;
    public Object result;
    public int label;
    public final AccountServiceClient this$0;

    public LoginCodeContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.sendRequest(null, null, null, this);
    }
}
