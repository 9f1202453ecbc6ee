/*
 * Resume state for DeviceAccessClient.submitWithRetry, with three int slots and a DeviceHandle
 * slot: invokeSuspend stores the delivered value in result, sets the sign bit of label while
 * keeping its low bits, and re-enters with a null argument and itself.
 */
package account;

import app.task.DeviceHandle;
import X4.ContinuationImpl;

public final class DeviceSlotContinuation extends ContinuationImpl {
    public int I$0;
    public int I$1;
    public int I$2;
    public DeviceHandle L$0;
    public int label;
    public Object result;
    public final DeviceAccessClient this$0;

    public DeviceSlotContinuation(DeviceAccessClient deviceAccessClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = deviceAccessClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.submitWithRetry(null, this);
    }
}
