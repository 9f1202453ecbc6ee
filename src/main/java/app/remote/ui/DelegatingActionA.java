/*
 * Passes a no-argument call on to AccountScreenKt.navigateBack, with a callback and three
 * MutableState references captured at construction. All three mode branches make the same call, so
 * mode has no effect on behavior, and every path returns Unit.
 */
package app.remote.ui;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;


public final class DelegatingActionA implements Function0 {
    public final Function0 callback;
    public final MutableState stateA;
    public final MutableState stateB;
    public final MutableState stateC;
    public final int mode;

    /**
     * Order matters: the first state becomes stateA, the second stateB and the third stateC.
     * navigateBack receives them in that same order, right after the callback. Nothing here checks
     * for null.
     */
    public DelegatingActionA(Function0 function0, MutableState mutableState, MutableState mutableState2, MutableState mutableState3, int mode) {
        this.mode = mode;
        this.callback = function0;
        this.stateA = mutableState;
        this.stateB = mutableState2;
        this.stateC = mutableState3;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                MutableState mutableState = this.stateB;
                MutableState mutableState2 = this.stateC;
                AccountScreenKt.navigateBack(this.callback, this.stateA, mutableState, mutableState2);
                return Unit.INSTANCE;
            case 1:
                MutableState mutableState3 = this.stateB;
                MutableState mutableState4 = this.stateC;
                AccountScreenKt.navigateBack(this.callback, this.stateA, mutableState3, mutableState4);
                return Unit.INSTANCE;
            default:
                MutableState mutableState5 = this.stateB;
                MutableState mutableState6 = this.stateC;
                AccountScreenKt.navigateBack(this.callback, this.stateA, mutableState5, mutableState6);
                return Unit.INSTANCE;
        }
    }
}
