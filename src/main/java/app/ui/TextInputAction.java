/*
 * Replays Dialogs.PlainText with a captured string, C0.q_2 value and long whenever it is invoked
 * as a two-argument function. The first argument is forwarded as q0.o_2, the second is read as a
 * Number and dropped, and $$changed is ORed with 1 before q0.d_2.e0.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TextInputAction implements Function2 {
    public final int $$changed;
    public final int $$default;
    public final String $anim;
    public final C0.q_2 $color;
    public final long $shape;

    public TextInputAction(String str, C0.q_2 modifier2, long j, int i, int i2) {
        this.$anim = str;
        this.$color = modifier2;
        this.$shape = j;
        this.$$changed = i;
        this.$$default = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 p0 = (q0.o_2) obj;
        ((Number) obj2).intValue();
        String str = this.$anim;
        C0.q_2 modifier2 = this.$color;
        // The long stored as $shape is passed unchanged as the third argument.
        long j = this.$shape;
        int updateChangedFlags = q0.d_2.e0(this.$$changed | 1);
        Dialogs.PlainText(str, modifier2, j, p0, updateChangedFlags, this.$$default);
        return Unit.INSTANCE;
    }
}
