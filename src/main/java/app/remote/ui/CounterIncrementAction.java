package app.remote.ui;

import androidx.compose.runtime.MutableIntState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Each invoke adds exactly one to the counter. Every kind value takes the same path, so kind does
 * not change the effect.
 */
public final class CounterIncrementAction implements Function0 {
    public final int kind;
    public final MutableIntState counter;

    public CounterIncrementAction(MutableIntState counter, int kind) {
        this.kind = kind;
        this.counter = counter;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        MutableIntState counter = this.counter;
        switch (kind) {
            case 0:
                counter.setIntValue(counter.getIntValue() + 1);
                break;
            default:
                counter.setIntValue(counter.getIntValue() + 1);
                break;
        }
        return Unit.INSTANCE;
    }
}
