package app.remote.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class IntComposable implements Function2 {
    public final int value;
    public final int changedFlags;

    public IntComposable(int i, int i2) {
        this.value = i;
        this.changedFlags = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p0, Object p1) {
        q0.o_2 composer = (q0.o_2) p0;
        ((Integer) p1).intValue();
        // value and changedFlags go to drawDivider, with bit 0 of the flags forced on.
        AccountScreenKt.drawDivider(this.value, composer, q0.d_2.e0(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
