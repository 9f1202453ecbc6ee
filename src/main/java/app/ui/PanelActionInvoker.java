/*
 * Replays a RemoteScreensKt.PortCard call with the stored kind, text and four callbacks each time
 * it is invoked with a composer and an Integer, returning Unit.
 */
package app.ui;

import R4.Unit;

public final class PanelActionInvoker implements e5.Function2 {
    public final int kind;
    public final String text;
    public final e5.Function0 onFirst;
    public final e5.Function0 onSecond;
    public final e5.Function0 onThird;
    public final e5.Function0 onFourth;
    public final int flags;

    public PanelActionInvoker(int kind, String text, e5.Function0 onFirst, e5.Function0 onSecond,
                               e5.Function0 onThird, e5.Function0 onFourth, int flags) {
        this.kind = kind;
        this.text = text;
        this.onFirst = onFirst;
        this.onSecond = onSecond;
        this.onThird = onThird;
        this.onFourth = onFourth;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        // The Integer argument is only unboxed, so a null or non-Integer second argument throws;
        // its value plays no part.
        q0.Composer composer = (q0.Composer) a;
        ((Integer) b).intValue();
        // flags gets bit 0 set before updateChangedFlags.
        RemoteScreensKt.PortCard(this.kind, this.text, this.onFirst, this.onSecond, this.onThird, this.onFourth, composer,
                q0.d_2.updateChangedFlags(this.flags | 1));
        return Unit.INSTANCE;
    }
}
