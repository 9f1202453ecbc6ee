/*
 * Captures every argument of AttachmentUiKt.RemoteConnectionDialog and repeats that single call
 * each time it is invoked with two values, forwarding the first value cast to q0.o_2 and requiring
 * the second to be an Integer. Of the three ints, changed is passed as is, changed1 goes in with
 * its lowest bit forced on, and changed2 is passed last.
 */
package app.remote.ui;

import R4.Unit;

public final class ConfigLambda implements e5.Function2 {
    public final e5.Function0 callback1;
    public final e5.Function0 callback2;
    public final C0.q_2 config;
    public final boolean flag1;
    public final boolean flag2;
    public final boolean flag3;
    public final boolean flag4;
    public final LabelProvider provider;
    public final ConnectionFailureKind options;

    public ConfigLambda(boolean z, boolean z2, boolean z3, e5.Function0 function0, e5.Function0 function02, C0.q_2 modifier, ConnectionFailureKind options, int i, LabelProvider labelProvider, boolean z4, int i2, int i3) {
        this.flag1 = z;
        this.flag2 = z2;
        this.flag3 = z3;
        this.callback1 = function0;
        this.callback2 = function02;
        this.config = modifier;
        this.options = options;
        this.changed = i;
        this.provider = labelProvider;
        this.flag4 = z4;
        this.changed1 = i2;
        this.changed2 = i3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).getClass();
        // The cast above throws ClassCastException if the second argument is not an Integer; with
        // changed1 equal to 4 the call receives 4 | 1 = 5.
        AttachmentUiKt.RemoteConnectionDialog(this.flag1, this.flag2, this.flag3, this.callback1, this.callback2, this.config, this.options, this.changed, this.provider, this.flag4, (q0.o_2) obj, q0.d_2.e0(this.changed1 | 1), this.changed2);
        return Unit.INSTANCE;
    }

    public final int changed;
    public final int changed1;
    public final int changed2;
}
