/*
 * Replays a RemoteScreensKt.ConnectionTypeLabel call with the stored text whenever it is invoked
 * with a composer and an Integer.
 */
package app.ui;

import R4.Unit;

public final class SwitchActionInvoker implements e5.Function2 {
    public final int mode;
    public final String text;
    public final int flags;

    public SwitchActionInvoker(String text, int flags, int mode) {
        this.mode = mode;
        this.text = text;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        int mode = this.mode;
        q0.Composer composer = (q0.Composer) a;
        ((Integer) b).intValue();
        // Both branches make the same call, passing flags with bit 0 set through
        // updateChangedFlags, so mode does not change the result.
        switch (mode) {
            case 0:
                RemoteScreensKt.ConnectionTypeLabel(this.text, composer, q0.d_2.updateChangedFlags(this.flags | 1));
                break;
            default:
                RemoteScreensKt.ConnectionTypeLabel(this.text, composer, q0.d_2.updateChangedFlags(this.flags | 1));
                break;
        }
        return Unit.INSTANCE;
    }
}
