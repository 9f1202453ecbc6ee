/*
 * Defers an AttachmentUiKt.connectingStage call with a stored index, an active flag, a modifier
 * and a complete flag, plus two flag ints. The composer is supplied at invoke time.
 */
package app.remote.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SettingsComposable implements Function2 {
    public final int index;
    public final boolean active;
    public final C0.q_2 modifier;
    public final boolean complete;
    public final int changedFlags;
    public final int defaultFlags;

    public SettingsComposable(int i, boolean z, C0.q_2 modifier, boolean z2, int i2, int i3) {
        this.index = i;
        this.active = z;
        this.modifier = modifier;
        this.complete = z2;
        this.changedFlags = i2;
        this.defaultFlags = i3;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p0, Object p1) {
        q0.o_2 composer = (q0.o_2) p0;
        ((Integer) p1).intValue();
        // Only changedFlags has bit 0 forced on and goes through q0.d_2.e0; defaultFlags is passed
        // as stored. For example, changedFlags 0 becomes 1.
        AttachmentUiKt.connectingStage(this.index, this.active, this.modifier, this.complete, composer, q0.d_2.e0(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
