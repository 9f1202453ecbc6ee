/*
 * Replays TerminalScreen.FontSizeControl with a captured IndexedItems, a float and two callbacks
 * whenever it is invoked as a two-argument function. The first argument is forwarded as q0.o_2,
 * and the second is read as a Number and dropped.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PasteAction implements Function2 {
    public final float $customFontSize;
    public final IndexedItems $debounce;
    public final Function0 $onDecrease;
    public final Function0 $onIncrease;

    /**
     * Only four of the five parameters are kept; the trailing int is not stored.
     */
    public PasteAction(IndexedItems debounce, float f, Function0 function0, Function0 function02, int i) {
        this.$debounce = debounce;
        this.$customFontSize = f;
        this.$onDecrease = function0;
        this.$onIncrease = function02;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 p0 = (q0.o_2) obj;
        ((Number) obj2).intValue();
        IndexedItems debounce = this.$debounce;
        float f = this.$customFontSize;
        Function0 onDecrease = this.$onDecrease;
        Function0 onIncrease = this.$onIncrease;
        // The flags input is the constant 3457 on every call, not derived from any field.
        int updateChangedFlags = q0.d_2.e0(3457);
        TerminalScreen.FontSizeControl(debounce, f, onDecrease, onIncrease, p0, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
