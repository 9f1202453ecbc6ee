/*
 * Replays Dialogs.AnimatedMessage with a captured string, C0.q_2 value and int whenever it is
 * invoked as a two-argument function. The first argument is forwarded as q0.o_2, and the second is
 * read as a Number and dropped.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ScrollAction implements Function2 {
    public final int $$changed;
    public final int $$changedNoHelpers;
    public final int $$default;
    public final C0.q_2 $color;
    public final String $text;

    /**
     * i is kept as $$changedNoHelpers and passed untouched as the third argument. i2 is ORed with
     * 1 before q0.d_2.e0, and i3 goes last unchanged.
     */
    public ScrollAction(String anim, C0.q_2 modifier2, int i, int i2, int i3) {
        this.$text = anim;
        this.$color = modifier2;
        this.$$changedNoHelpers = i;
        this.$$changed = i2;
        this.$$default = i3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 p0 = (q0.o_2) obj;
        ((Number) obj2).intValue();
        String str = this.$text;
        C0.q_2 delay = this.$color;
        int updateChangedFlags = q0.d_2.e0(this.$$changed | 1);
        Dialogs.AnimatedMessage(str, delay, this.$$changedNoHelpers, p0, updateChangedFlags, this.$$default);
        return Unit.INSTANCE;
    }
}
