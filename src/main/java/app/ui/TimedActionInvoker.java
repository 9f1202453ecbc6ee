/*
 * Replays a RemoteScreensKt.GlobeIcon call with the stored frame time whenever it is invoked with
 * a composer and an Integer.
 */
package app.ui;

import R4.Unit;

public final class TimedActionInvoker implements e5.Function2 {
    public final long frameTime;
    public final int flags;

    public TimedActionInvoker(long frameTime, int flags) {
        this.frameTime = frameTime;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        q0.Composer composer = (q0.Composer) a;
        ((Integer) b).intValue();
        // flags gets bit 0 set before updateChangedFlags.
        RemoteScreensKt.GlobeIcon(this.frameTime, composer, q0.d_2.updateChangedFlags(this.flags | 1));
        return Unit.INSTANCE;
    }
}
