/*
 * Two-argument reducer that returns a copy of a MagicButtonState with phase and start time kept
 * and its third value replaced by the supplied Long when keepLong is set, or by null otherwise;
 * both kinds behave the same.
 */
package app.remote.ui;

import kotlin.jvm.functions.Function2;

public final class LongFilterLambda implements Function2 {
    public final boolean keepLong;

    public LongFilterLambda(boolean z, int i) {
        this.kind = i;
        this.keepLong = z;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // The Long is unboxed even when keepLong is false, so a null second argument
                // throws NullPointerException; with keepLong true and 500L, the copy carries 500.
                MagicButtonState it = (MagicButtonState) obj;
                ((Long) obj2).longValue();
                it.getClass();
                return it.copy(it.getPhase(), it.getStartedAt(), !this.keepLong ? null : (Long) obj2);
            default:
                MagicButtonState it2 = (MagicButtonState) obj;
                ((Long) obj2).longValue();
                it2.getClass();
                return it2.copy(it2.getPhase(), it2.getStartedAt(), !this.keepLong ? null : (Long) obj2);
        }
    }

    public final int kind;
}
