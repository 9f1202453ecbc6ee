/*
 * Resume object for requestDeviceLogin: storing the value and setting bit 31 of state both happen
 * before the call, so the callee sees both when it receives this object.
 */
package app.remote.ui;

public final class HandlerRetryContinuation extends X4.c_2 {
    public DeviceLoginHandler previousHandler;
    public Object result;
    public int state;
    public final DeviceLoginHandler handler;

    public HandlerRetryContinuation(DeviceLoginHandler handler, X4.c_2 continuation) {
        super(continuation);
        this.handler = handler;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        state |= 0x80000000;
        return handler.requestDeviceLogin(this);
    }
}
