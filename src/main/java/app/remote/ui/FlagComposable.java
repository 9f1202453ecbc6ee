/*
 * Defers a call to AttachmentUiKt.connectingLine with a stored boolean, using the composer
 * supplied at invoke time.
 */
package app.remote.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FlagComposable implements Function2 {
    public final boolean flag;
    public final int changedFlags;

    public FlagComposable(boolean z, int i) {
        this.flag = z;
        this.changedFlags = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p0, Object p1) {
        q0.o_2 composer = (q0.o_2) p0;
        ((Integer) p1).intValue();
        // Bit 0 of the stored flags is forced on before they go through q0.d_2.e0. For example, 4
        // becomes 5.
        AttachmentUiKt.connectingLine(q0.d_2.e0(this.changedFlags | 1), composer, this.flag);
        return Unit.INSTANCE;
    }
}
