/*
 * Resume state for DeviceAccessClient.fetchAccessToken, with slots for a client, an x5.a_2, a
 * boolean and a long: invokeSuspend saves the value, sets label's sign bit while keeping its low
 * bits, and re-enters with false and itself.
 */
package account;

import X4.ContinuationImpl;

public final class ChallengeContinuation extends ContinuationImpl {
    public DeviceAccessClient L$0;
    public x5.a_2 L$1;
    public boolean Z$0;
    public long mtag;
    public int label;
    public Object result;
    public final DeviceAccessClient this$0;

    public ChallengeContinuation(DeviceAccessClient deviceAccessClient, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = deviceAccessClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.fetchAccessToken(false, this);
    }
}
