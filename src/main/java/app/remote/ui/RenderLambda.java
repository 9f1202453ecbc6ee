/*
 * Captures the arguments of AttachmentUiKt.ConnectionErrorScreen and repeats that one call on each
 * invoke, forwarding the first value cast to q0.o_2 and requiring the second to be an Integer.
 */
package app.remote.ui;

import R4.Unit;

public final class RenderLambda implements e5.Function2 {
    public final C0.q_2 config;
    public final boolean flag1;
    public final boolean flag2;
    public final e5.Function0 first;
    public final LabelProvider provider;
    public final e5.Function0 second;

    public RenderLambda(e5.Function0 function0, e5.Function0 function02, C0.q_2 config, boolean z, boolean z2, LabelProvider provider, int i, int i2) {
        this.first = function0;
        this.second = function02;
        this.config = config;
        this.flag1 = z;
        this.flag2 = z2;
        this.provider = provider;
        this.changed = i;
        this.changed2 = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).getClass();
        // changed goes in with its lowest bit forced on, so 2 becomes 3, while changed2 is passed
        // unchanged as the last argument.
        AttachmentUiKt.ConnectionErrorScreen(this.first, this.second, this.config, this.flag1, this.flag2, this.provider, (q0.o_2) obj, q0.d_2.e0(this.changed | 1), this.changed2);
        return Unit.INSTANCE;
    }

    public final int changed;
    public final int changed2;
}
