/*
 * Re-invokes AttachmentUiKt.shimmerPlaceholder with the stored height, showText flag and modifier.
 * It also passes q0.d_2.e0 of changed with bit 0 set.
 */
package app.remote.ui;

public final class SizedComposable implements e5.e_2 {
    public final float height;
    public final boolean showText;
    public final C0.q_2 modifier;
    public final int changed;
    public final int defaults;

    public SizedComposable(float f, boolean z, C0.q_2 modifier, int i, int i2) {
        this.height = f;
        this.showText = z;
        this.modifier = modifier;
        this.changed = i;
        this.defaults = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 composer = (q0.o_2) obj;
        ((Number) obj2).intValue();
        int e0_ = q0.d_2.e0(this.changed | 1);
        // defaults is passed unchanged as the final argument, after the e0 result.
        int i = this.defaults;
        AttachmentUiKt.shimmerPlaceholder(this.height, this.showText, this.modifier, composer, e0_, i);
        return R4.A_2.a;
    }
}
