/*
 * Re-invokes AppBarComponents.Divider with the stored height. The last argument is always
 * q0.d_2.e0(7), whatever ints the constructor received.
 */
package app.remote.ui;

public final class FloatComposable implements e5.e_2 {
    public final float height;

    public FloatComposable(float f, int i) {
        this.height = f;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 composer = (q0.o_2) obj;
        ((Number) obj2).intValue();
        int e0_ = q0.d_2.e0(7);
        AppBarComponents.Divider(this.height, composer, e0_);
        return R4.A_2.a;
    }
}
