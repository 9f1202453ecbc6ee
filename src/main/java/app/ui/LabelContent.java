/*
 * Renders one of four fixed text labels through o1_2.b, selected by variant. Variants 0 and 1 draw
 * the literal A+ and A− in ThemeColors.getAccentBlue at size a.a_2.G(13). Variants 2 and 3 draw
 * the localized remote_label_back and remote_label_back_long strings in
 * ThemeColors.getForegroundLight. The four shared constants are the only instances this class
 * creates.
 */
package app.ui;

import com.obdavan.remote.controller.R;
import n0.o1_2;

public final class LabelContent implements e5.e_2 {
    public static final LabelContent VARIANT_0 = new LabelContent(0);
    public static final LabelContent VARIANT_1 = new LabelContent(1);
    public static final LabelContent VARIANT_2 = new LabelContent(2);
    public static final LabelContent VARIANT_3 = new LabelContent(3);

    public LabelContent(int i) {
        this.variant = i;
    }

    public final int variant;

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.variant;
        q0.o_2 composer = (q0.o_2) obj;
        switch (i) {
            case 0:
                // Every branch starts with the same check. When the low two bits of the flags
                // equal 2 (for example 6 & 3 = 2) and composer.F() returns true, only composer.T()
                // is called and no text is drawn.
                if ((((Number) obj2).intValue() & 3) == 2 && composer.F()) {
                    composer.T();
                } else {
                    o1_2.b("A+", null, ThemeColors.getAccentBlue, a.a_2.G(13), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3462, 0, 131058);
                }
                return R4.A_2.a;
            case 1:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.F()) {
                    composer.T();
                } else {
                    o1_2.b("A−", null, ThemeColors.getAccentBlue, a.a_2.G(13), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3462, 0, 131058);
                }
                return R4.A_2.a;
            case 2:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.F()) {
                    composer.T();
                } else {
                    o1_2.b(b4.b_2.d0(R.string.remote_label_back, composer), null, ThemeColors.getForegroundLight, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 384, 0, 131066);
                }
                return R4.A_2.a;
            // The default branch handles variant 3 and any other value.
            default:
                if ((((Number) obj2).intValue() & 3) == 2 && composer.F()) {
                    composer.T();
                } else {
                    o1_2.b(b4.b_2.d0(R.string.remote_label_back_long, composer), null, ThemeColors.getForegroundLight, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 384, 0, 131066);
                }
                return R4.A_2.a;
        }
    }
}
