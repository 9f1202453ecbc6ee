/*
 * Captures all arguments of AccountScreenKt.DeviceCard and repeats that single call each time it
 * is invoked with two values. The first value is cast to q0.o_2 and forwarded; the second must be
 * an Integer, or the cast throws ClassCastException, or NullPointerException for null.
 */
package app.remote.ui;

import R4.Unit;

public final class SettingsLambda implements e5.Function2 {
    public final e5.Function0 callback1;
    public final e5.Function0 callback2;
    public final C0.q_2 config;
    public final boolean flag1;
    public final boolean flag2;
    public final boolean flag3;
    public final boolean flag4;
    public final String first;
    public final String second;

    public SettingsLambda(String str, String str2, boolean z, boolean z2, boolean z3, e5.Function0 function0, e5.Function0 function02, boolean z4, C0.q_2 modifier, int i) {
        this.first = str;
        this.second = str2;
        this.flag1 = z;
        this.flag2 = z2;
        this.flag3 = z3;
        this.callback1 = function0;
        this.callback2 = function02;
        this.flag4 = z4;
        this.config = modifier;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).getClass();
        // changed is forwarded with its lowest bit forced on, so 8 becomes 9 and 9 stays 9.
        AccountScreenKt.DeviceCard(this.first, this.second, this.flag1, this.flag2, this.flag3, this.callback1, this.callback2, this.flag4, this.config, (q0.o_2) obj, q0.d_2.e0(this.changed | 1));
        return Unit.INSTANCE;
    }

    public final int changed;
}
