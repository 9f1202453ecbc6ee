/*
 * Stores the arguments of a RemoteScreensKt.ProblemMessage call and replays that call each time it
 * is invoked with a composer, returning Unit.
 */
package app.ui;

import R4.Unit;
import app.net.ConnectionStatus;

public final class ButtonActionInvoker implements e5.Function2 {
    public final ConnectionStatus state;
    public final Integer key;
    public final boolean enabled;
    public final e5.Function0 onClick;
    public final C0.q_2 source;
    public final e5.Function0 onLongClick;
    public final int intParam1;
    public final int intParam2;

    public ButtonActionInvoker(ConnectionStatus state, Integer key, boolean enabled,
                                e5.Function0 onClick, C0.q_2 source, e5.Function0 onLongClick,
                                int intParam1, int intParam2) {
        this.state = state;
        this.key = key;
        this.enabled = enabled;
        this.onClick = onClick;
        this.source = source;
        this.onLongClick = onLongClick;
        this.intParam1 = intParam1;
        this.intParam2 = intParam2;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        // The first argument must be a q0.Composer and the second an Integer; the Integer is
        // unboxed but its value is ignored, so a null or wrong type throws here.
        q0.Composer composer = (q0.Composer) a;
        ((Integer) b).intValue();
        // Bit 0 is set on intParam1 before it goes through updateChangedFlags, while intParam2 is
        // passed unchanged.
        RemoteScreensKt.ProblemMessage(this.state, this.key, this.enabled, this.onClick, this.source, this.onLongClick,
                composer, q0.d_2.updateChangedFlags(this.intParam1 | 1), this.intParam2);
        return Unit.INSTANCE;
    }
}
