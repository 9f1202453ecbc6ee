/*
 * Resume state for AccountServiceClient.redeemHostBinding, with slots for the client, a
 * HostBindingOffer, three untyped Objects, an Instant and a HostBindingRedemptionPayload.
 */
package account;

import app.account.HostBindingOffer;
import app.account.HostBindingRedemptionPayload;
import java.time.Instant;
import X4.ContinuationImpl;

public final class LoginWindowContinuation extends ContinuationImpl {
    public AccountServiceClient L$0;
    public HostBindingOffer L$1;
    public Object L$2;
    public Object L$3;
    public Object L$4;
    public Instant L$5;
    public HostBindingRedemptionPayload L$6;
    public Object result;
    public int label;
    public final AccountServiceClient this$0;

    public LoginWindowContinuation(AccountServiceClient accountServiceClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = accountServiceClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // ORing in the sign bit leaves the low bits of label as they were; the method is then
        // re-entered with three nulls and this object as its continuation.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.redeemHostBinding(null, null, null, this);
    }
}
