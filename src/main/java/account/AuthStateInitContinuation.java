/*
 * Resume state for the static AccountServiceClient.sendAccountRequest, so it holds no owner:
 * invokeSuspend records the value, sets label's sign bit and re-invokes the method with five nulls
 * and itself.
 */
package account;

import X4.ContinuationImpl;

public final class AuthStateInitContinuation extends ContinuationImpl {
    public Object result;
    public int label;

    public AuthStateInitContinuation(V4.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return AccountServiceClient.sendAccountRequest(null, null, null, null, null, this);
    }
}
