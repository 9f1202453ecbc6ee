/*
 * Resume state for DeviceAccessClient.fetchDeviceId, with no extra slots: invokeSuspend keeps the
 * delivered value in result, ORs the sign bit into label leaving its low bits, and calls the
 * method again.
 */
package account;

import X4.ContinuationImpl;

public final class SessionListContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final DeviceAccessClient this$0;

    public SessionListContinuation(DeviceAccessClient deviceAccessClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = deviceAccessClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.fetchDeviceId(this);
    }
}
