/*
 * Runs one of three composables with a boolean and a target, chosen by mode. Mode 0 calls
 * SelectableItemContainer and mode 1 calls SelectableItem, each with a click callback. Any other
 * mode calls drawSelectableLabel with a string.
 */
package app.remote.ui;

import app.core.functions.Function0;
import app.core.functions.Function2;
import app.core.types.Unit;
import app.runtime.ChangedFlags;
import app.runtime.Composer;

public final class ConditionalLambda implements Function2 {
    public final int mode;
    public final Object target;
    public final boolean flag;

    /**
     * This constructor always sets mode 2, so target holds a String only on the label path. The
     * other constructor must receive mode 0 or 1 for its Function0 to be cast correctly. Any other
     * mode sends it to the String cast, which then throws ClassCastException.
     */
    public ConditionalLambda(String target, boolean flag, int unused) {
        this.mode = 2;
        this.target = target;
        this.flag = flag;
    }

    public ConditionalLambda(boolean flag, Function0 target, int unused, int mode) {
        this.mode = mode;
        this.flag = flag;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int n2 = ChangedFlags.of(1);
        switch (this.mode) {
            case 0: {
                Function0 onClick = (Function0) this.target;
                AppBarComponents.SelectableItemContainer(this.flag, onClick, composer, n2);
                return Unit.INSTANCE;
            }
            case 1: {
                Function0 onClick = (Function0) this.target;
                AppBarComponents.SelectableItem(this.flag, onClick, composer, n2);
                return Unit.INSTANCE;
            }
            default: {
                String label = (String) this.target;
                AccountScreenKt.drawSelectableLabel(label, this.flag, composer, n2);
                return Unit.INSTANCE;
            }
        }
    }
}
