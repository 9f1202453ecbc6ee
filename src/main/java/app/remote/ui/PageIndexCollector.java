/*
 * Collects page numbers from a flow and keeps focus state in step with them. A positive value
 * marks focused true and may record the value in callbackState. Zero or below clears focus and
 * runs the current onClear callback, but only if focused was true. emit returns Unit straight
 * away.
 */
package app.remote.ui;

import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.focus.FocusManager;
import androidx.compose.ui.unit.Density;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.flow.FlowCollector;

public final class PageIndexCollector implements FlowCollector {
    public final WindowInsets pagerState;
    public final Density density;
    public final FocusManager focusOwner;
    public final MutableState focused;
    public final MutableIntState callbackState;
    public final MutableState onClear;

    public PageIndexCollector(
            WindowInsets pagerState,
            Density density,
            FocusManager focusOwner,
            MutableState focused,
            MutableIntState callbackState, MutableState onClear) {
        this.pagerState = pagerState;
        this.density = density;
        this.focusOwner = focusOwner;
        this.focused = focused;
        this.callbackState = callbackState;
        this.onClear = onClear;
    }

    @Override
    public final Object emit(Object object, Continuation continuation) {
        // The emitted value must be a Number, and it is narrowed to int, so 2.9 becomes 2.
        int page = ((Number) object).intValue();
        MutableState focused = this.focused;
        // Any page above 0 sets focused to true. The callback runs only when the page equals
        // pagerState.getBottom(density).
        if (page > 0) {
            int zeroIndex = ControllerScreenKt.ZERO_INDEX;
            focused.setValue(Boolean.TRUE);
            if (page == this.pagerState.getBottom(this.density)) {
                this.callbackState.setIntValue(page);
            }
        } else {
            int zeroIndex = ControllerScreenKt.ZERO_INDEX;
            // A zero or negative page acts only when focused is currently true, and focused itself
            // is left as it is.
            if ((Boolean) focused.getValue()) {
                // clearFocus(false) runs first. Then the Function0 currently held in onClear is
                // read at this moment and invoked.
                focusOwner.clearFocus(false);
                ((Function0) onClear.getValue()).invoke();
            }
        }
        return Unit.INSTANCE;
    }
}
