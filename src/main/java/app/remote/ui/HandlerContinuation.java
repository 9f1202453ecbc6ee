/*
 * Holds the resume value and a state word for DeviceLoginHandler.verifyDevice; each resume stores
 * the value, sets bit 31 of state and calls verifyDevice with this object.
 */
package app.remote.ui;

public final class HandlerContinuation extends X4.c_2 {
    public DeviceLoginHandler cachedHandler;
    public LoginDeviceTarget pending;
    public Throwable error;
    public Object result;
    public int state;
    public final DeviceLoginHandler handler;

    public HandlerContinuation(DeviceLoginHandler handler, X4.c_2 continuation) {
        super(continuation);
        this.handler = handler;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        state |= 0x80000000;
        return handler.verifyDevice(this);
    }
}
