/*
 * Replays Dialogs.ButtonWithVariant when invoked as a two-argument function. It passes the
 * captured text, click callback, C0.q_2 value, PaymentLauncher, two booleans and an index. The
 * first call argument is cast to q0.o_2 and forwarded. The second is cast to Number and discarded.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class KeyboardAction implements Function2 {
    public final int $$changed;
    public final int $$default;
    public final boolean $active;
    public final int $addonIndex;
    public final C0.q_2 $color;
    public final PaymentLauncher $mode;
    public final Function0 $onClick;
    public final boolean $repeatable;
    public final String $text;

    /**
     * Parameters are stored under different names: anim goes to $text, onPause to $onClick,
     * durations to $mode, and i2 and i3 to $$changed and $$default.
     */
    public KeyboardAction(String anim, Function0 onPause, C0.q_2 color, PaymentLauncher durations, boolean z, boolean z2, int i, int i2, int i3) {
        this.$text = anim;
        this.$onClick = onPause;
        this.$color = color;
        this.$mode = durations;
        this.$active = z;
        this.$repeatable = z2;
        this.$addonIndex = i;
        this.$$changed = i2;
        this.$$default = i3;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 p0 = (q0.o_2) obj;
        ((Number) obj2).intValue();
        String str = this.$text;
        Function0 onClick = this.$onClick;
        C0.q_2 modifier2 = this.$color;
        PaymentLauncher paymentLauncher = this.$mode;
        boolean z = this.$active;
        boolean z2 = this.$repeatable;
        int i = this.$addonIndex;
        // $$changed is ORed with 1 before q0.d_2.e0, while $$default is passed through unchanged
        // as the last argument.
        int updateChangedFlags = q0.d_2.e0(this.$$changed | 1);
        Dialogs.ButtonWithVariant(str, onClick, modifier2, paymentLauncher, z, z2, i, p0, updateChangedFlags, this.$$default);
        return Unit.INSTANCE;
    }
}
