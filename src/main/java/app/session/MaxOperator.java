/*
 * IntBinaryOperator that returns the larger of two ints, usable as a step in a reduction.
 */
package app.session;

import java.util.function.IntBinaryOperator;

public final class MaxOperator implements IntBinaryOperator {
    @Override
    public final int applyAsInt(int p1, int p2) {
        return Math.max(p1, p2);
    }
}
