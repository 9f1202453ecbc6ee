/*
 * Supplier that boxes the current value of a MutableFloatState on each call, so callers read the
 * latest value rather than a captured one; both kinds return the same thing.
 */
package app.remote.ui;

import androidx.compose.runtime.MutableFloatState;
import kotlin.jvm.functions.Function0;

public final class ScalarLambda implements Function0 {

    public final int kind;
    public final MutableFloatState source;

    public ScalarLambda(MutableFloatState x2, int i) {
        this.kind = i;
        this.source = x2;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Float.valueOf(this.source.getFloatValue());
            default:
                return Float.valueOf(this.source.getFloatValue());
        }
    }
}
