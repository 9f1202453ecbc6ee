/*
 * Re-invokes one of two composables with the stored modifier. Kind 0 calls
 * AppBarComponents.showAddButton and any other kind calls RemoteScreensKt.EmptyStateMessage.
 */
package app.remote.ui;

import app.ui.RemoteScreensKt;

public final class ComposableAction2 implements e5.e_2 {
    public final int kind;
    public final C0.q_2 modifier;
    public final int changed;

    public ComposableAction2(C0.q_2 modifier, int i, int i2) {
        this.kind = i2;
        this.modifier = modifier;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                q0.o_2 composer = (q0.o_2) obj;
                ((Number) obj2).intValue();
                // changed | 1 sets bit 0, so 4 becomes 5 and 5 stays 5. The result of q0.d_2.e0 on
                // that value is the last argument.
                int e0_ = q0.d_2.e0(this.changed | 1);
                AppBarComponents.showAddButton(this.modifier, composer, e0_);
                break;
            default:
                q0.o_2 composer2 = (q0.o_2) obj;
                ((Number) obj2).intValue();
                int e0_2 = q0.d_2.e0(this.changed | 1);
                RemoteScreensKt.EmptyStateMessage(this.modifier, composer2, e0_2);
                break;
        }
        // Both kinds return the same R4.A_2.a value.
        return R4.A_2.a;
    }
}
