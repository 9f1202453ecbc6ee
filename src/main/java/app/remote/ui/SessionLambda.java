/*
 * Captures the arguments of LoginDevicesKt.TextSpacer and repeats that call whenever invoked with
 * two values, the first cast to q0.o_2 and the second required to be an Integer.
 */
package app.remote.ui;

import R4.Unit;

public final class SessionLambda implements e5.Function2 {
    public final int extraFlags;
    public final int mode;
    public final String tag;
    public final long timeoutMillis;

    public SessionLambda(String str, long j2, int i, int i2, int i3) {
        this.tag = str;
        this.timeoutMillis = j2;
        this.mode = i;
        this.changedBits = i2;
        this.extraFlags = i3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).getClass();
        // changedBits is sent with its lowest bit set, so 4 becomes 5, while extraFlags goes
        // through as is.
        LoginDevicesKt.TextSpacer(this.tag, this.timeoutMillis, this.mode, (q0.o_2) obj, q0.d_2.e0(this.changedBits | 1), this.extraFlags);
        return Unit.INSTANCE;
    }

    public final int changedBits;
}
