/*
 * Defers an AccountScreenKt.drawPlanCard call, capturing a number, a StateHolder, a label, a
 * selected flag, a click action and two flag ints. The composer is supplied at invoke time.
 */
package app.remote.ui;

import app.state.StateHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class RemoteButtonLambda implements Function2 {
    public final int number;
    public final StateHolder holder;
    public final String label;
    public final boolean selected;
    public final Function0 onClick;
    public final int changedFlags;
    public final int defaultFlags;

    public RemoteButtonLambda(int number, StateHolder stateHolder, String str, boolean z, Function0 function0, int i, int i2) {
        this.number = number;
        this.holder = stateHolder;
        this.label = str;
        this.selected = z;
        this.onClick = function0;
        this.changedFlags = i;
        this.defaultFlags = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 composer = (q0.o_2) obj;
        ((Integer) obj2).intValue();
        // Only changedFlags has bit 0 forced on and goes through q0.d_2.e0; defaultFlags is passed
        // as stored. For example, changedFlags 8 becomes 9, while defaultFlags 2 stays 2.
        AccountScreenKt.drawPlanCard(this.number, this.holder, this.label, this.selected, this.onClick, composer, q0.d_2.e0(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
