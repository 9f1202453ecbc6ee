/*
 * Same resume pattern for isAccountDeviceRemoved: the value is stored, bit 31 of state is set, and
 * the call is made with a null first argument and this object.
 */
package app.remote.ui;

public final class HandlerPollContinuation extends X4.c_2 {
    public Object result;
    public int state;
    public final DeviceLoginHandler handler;

    public HandlerPollContinuation(DeviceLoginHandler handler, X4.c_2 continuation) {
        super(continuation);
        this.handler = handler;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        state |= 0x80000000;
        return handler.isAccountDeviceRemoved(null, this);
    }
}
