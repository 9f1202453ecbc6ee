/*
 * Resume state for the static AccountServiceClient.postJson, holding no owner: invokeSuspend
 * stores the value, sets the sign bit of label and re-invokes the method with six nulls and
 * itself.
 */
package account;

import X4.ContinuationImpl;

public final class LoginStateInitContinuation extends ContinuationImpl {
    public int label;
    public Object result;

    public LoginStateInitContinuation(V4.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return AccountServiceClient.postJson(null, null, null, null, null, null, this);
    }
}
