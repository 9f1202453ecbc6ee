/*
 * Resume state for the static AccountServiceClient.claimWithDeviceAccess, with client,
 * DeviceAccessClaim and StringSuspendLambda slots: invokeSuspend records the value, sets label's
 * sign bit keeping its low bits, and re-invokes with four nulls and itself.
 */
package account;

import app.remote.ui.StringSuspendLambda;
import X4.ContinuationImpl;

public final class LoginFlowContinuation extends ContinuationImpl {
    public AccountServiceClient L$0;
    public DeviceAccessClaim L$1;
    public StringSuspendLambda L$2;
    public Object result;
    public int label;

    public LoginFlowContinuation(V4.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return AccountServiceClient.claimWithDeviceAccess(null, null, null, null, this);
    }
}
