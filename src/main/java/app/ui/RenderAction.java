/*
 * Puts three different calls behind one two-argument function. Each constructor fixes classId: 2
 * for the first, 1 for the second and 0 for the third. Each constructor packs its arguments into
 * the same generic fields in different slots, and invoke casts each slot back. Tracing the slots
 * shows every branch passes its constructor's arguments in their original order. The first call
 * argument is forwarded as q0.o_2, and the second must be a Number and is discarded.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class RenderAction implements Function2 {
    public final int $$changed;
    public final int $$default;
    public final boolean $bold;
    public final C0.q_2 $color;
    /**
     * Field names do not describe their contents; the type held depends on classId. For example,
     * $titleColor holds a Function2 when classId is 2, a J0.Q_2 when it is 1, and a String when it
     * is 0.
     */
    public final Object $content;
    public final Object $maskClip;
    public final int classId;
    public final Function0 $state;
    public final Object $text;
    public final Object $title;
    public final Object $titleColor;

    /**
     * Sets classId 2, which the default branch handles. content goes to $content, title to $state,
     * titleColor to $titleColor, state to $text, bold to $title, and maskClip to $maskClip.
     */
    public RenderAction(y0.a_2 content, Function0 title, C0.q_2 color, Function2 titleColor, boolean z, n0.Y_2 state, b0.b0_2 bold, l3.a_2 maskClip, int i, int i2) {
        this.classId = 2;
        this.$content = content;
        this.$state = title;
        this.$color = color;
        this.$titleColor = titleColor;
        this.$bold = z;
        this.$text = state;
        this.$title = bold;
        this.$maskClip = maskClip;
        this.$$changed = i;
        this.$$default = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // classId tells which constructor filled the shared fields and which composable to call.
        switch (this.classId) {
            case 0:
                q0.o_2 p0 = (q0.o_2) obj;
                ((Number) obj2).intValue();
                // Despite the local names, this branch passes onClick, title, value, color,
                // onActivate, style, the boolean and text in constructor order. A slot change in
                // the third constructor must be mirrored here, or the casts throw
                // ClassCastException.
                String str = (String) this.$titleColor;
                y0.a_2 color = (y0.a_2) this.$content;
                String title = (String) this.$text;
                e5.f titleColor = (e5.f) this.$title;
                e5.f bold = (e5.f) this.$maskClip;
                Function0 maskClip = this.$state;
                C0.q_2 iconName = this.$color;
                // Every branch ORs $$changed with 1 before q0.d_2.e0 and passes $$default
                // unchanged last.
                int updateChangedFlags = q0.d_2.e0(this.$$changed | 1);
                Dialogs.AlertDialogContent(maskClip, str, color, iconName, title, titleColor, this.$bold, bold, p0, updateChangedFlags, this.$$default);
                return Unit.INSTANCE;
            case 1:
                q0.o_2 p02 = (q0.o_2) obj;
                ((Number) obj2).intValue();
                J0.Q_2 iconName2 = (J0.Q_2) this.$titleColor;
                n0.i_2 iconRes = (n0.i_2) this.$text;
                b0.b0_2 iconSize = (b0.b0_2) this.$content;
                l3.a_2 filter = (l3.a_2) this.$maskClip;
                e5.f maskClip2 = (e5.f) this.$title;
                int updateChangedFlags3 = q0.d_2.e0(this.$$changed | 1);
                // The arguments arrive in the second constructor's order: onClick, bgAlpha, the
                // boolean, fontSize, horizontalPadding, verticalPadding, bgColor, alpha.
                C.e_2.m(this.$state, this.$color, this.$bold, iconName2, iconRes, iconSize, filter, maskClip2, p02, updateChangedFlags3, this.$$default);
                return Unit.INSTANCE;
            default:
                q0.o_2 composer = (q0.o_2) obj;
                ((Number) obj2).intValue();
                y0.a_2 named = (y0.a_2) this.$content;
                Function2 title2 = (Function2) this.$titleColor;
                C0.q_2 bold2 = this.$color;
                boolean iconName3 = this.$bold;
                n0.Y_2 titleColor2 = (n0.Y_2) this.$text;
                b0.b0_2 padding = (b0.b0_2) this.$title;
                l3.a_2 maskClip3 = (l3.a_2) this.$maskClip;
                int updateChangedFlags2 = q0.d_2.e0(this.$$changed | 1);
                // The arguments arrive in the first constructor's order. title2 is the Function2
                // from $titleColor, and padding is the b0.b0_2 from $title.
                C.e_2.f(named, this.$state, bold2, title2, iconName3, titleColor2, padding, maskClip3, composer, updateChangedFlags2, this.$$default);
                return Unit.INSTANCE;
        }
    }

    /**
     * Sets classId 1. fontSize goes to $titleColor, horizontalPadding to $text, verticalPadding to
     * $content, bgColor to $maskClip, and alpha to $title.
     */
    public RenderAction(Function0 onClick, C0.q_2 bgAlpha, boolean z, J0.Q_2 fontSize, n0.i_2 horizontalPadding, b0.b0_2 verticalPadding, l3.a_2 bgColor, e5.f alpha, int i, int i2) {
        this.classId = 1;
        this.$state = onClick;
        this.$color = bgAlpha;
        this.$bold = z;
        this.$titleColor = fontSize;
        this.$text = horizontalPadding;
        this.$content = verticalPadding;
        this.$maskClip = bgColor;
        this.$title = alpha;
        this.$$changed = i;
        this.$$default = i2;
    }

    /**
     * Sets classId 0. title goes to $titleColor, value to $content, onActivate to $text, style to
     * $title, and text to $maskClip.
     */
    public RenderAction(Function0 onClick, String title, y0.a_2 value, C0.q_2 color, String onActivate, e5.f style, boolean p, e5.f text, int i, int i2) {
        this.classId = 0;
        this.$state = onClick;
        this.$titleColor = title;
        this.$content = value;
        this.$color = color;
        this.$text = onActivate;
        this.$title = style;
        this.$bold = p;
        this.$maskClip = text;
        this.$$changed = i;
        this.$$default = i2;
    }
}
