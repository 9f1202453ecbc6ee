/*
 * Computes how much of the bottom window inset is left after taking away a fixed reservation and
 * the current value of a mutable int state, never returning less than zero. Because the state is
 * read on every invoke, the result follows later changes to that state.
 */
package app.remote.ui;

import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.ui.unit.Density;
import kotlin.jvm.functions.Function0;

public final class AvailableHeightCalculator implements Function0 {
    public final WindowInsets measurer;
    public final Density density;
    public final int reserved;
    public final MutableIntState extraState;

    public AvailableHeightCalculator(WindowInsets measurer, Density density, int i, MutableIntState extraState) {
        this.measurer = measurer;
        this.density = density;
        this.reserved = i;
        this.extraState = extraState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int measured = this.measurer.getBottom(this.density);
        int extra = this.extraState.getIntValue();
        int i = this.reserved;
        // Negative deductions count as zero, so they can never enlarge the result. For example,
        // bottom 120, reserved 40 and extra -5 give 120 - 40 - 0 = 80.
        int available = measured - (i < 0 ? 0 : i) - (extra < 0 ? 0 : extra);
        // A shortfall is clamped: bottom 30, reserved 40 and extra 10 give -20, so 0 is returned
        // instead.
        if (available >= 0) {
            return Integer.valueOf(available);
        }
        return 0;
    }
}
