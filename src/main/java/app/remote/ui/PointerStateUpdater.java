/*
 * Turns a pointer event into a normalized position, sends it to the view model, and writes whether
 * it was sent into result. In "pointer" mode the position is read from anchorState. In any other
 * mode, the event offset is hit-tested against a rectangle built by resolveTargetRect from hitTest
 * and a viewport rect. That rect comes from lastPosition, or from fallbackPosition when
 * lastPosition is empty. pointerState is reset on every call, before either path runs.
 */
package app.remote.ui;

import app.pointer.PointerHelper;
import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import com.obdavan.remote.controller.ControllerViewModel;
import remote.session.NormalizedPointer;
import remote.session.ViewportRect;

/**
 * Sends a left-button press at the pointer position or at the event position.
 */
public final class PointerStateUpdater implements Function1 {
    public final String mode;
    public final ControllerViewModel viewModel;
    public final MutableState pointerState;
    public final MutableState anchorState;
    public final MutableState lastPosition;
    public final MutableState fallbackPosition;
    public final Function0 hitTest;
    public final MutableState result;

    public PointerStateUpdater(String mode, ControllerViewModel viewModel, MutableState pointerState, MutableState anchorState, MutableState lastPosition, MutableState fallbackPosition, Function0 hitTest, MutableState result) {
        this.mode = mode;
        this.viewModel = viewModel;
        this.pointerState = pointerState;
        this.anchorState = anchorState;
        this.lastPosition = lastPosition;
        this.fallbackPosition = fallbackPosition;
        this.hitTest = hitTest;
        this.result = result;
    }

    @Override
    public final Object invoke(Object offsetValue) {
                int index = ControllerScreenKt.ZERO_INDEX;

        // Clear the pending state.
        this.pointerState.setValue(null);

        NormalizedPointer pointer;
        // The mode is compared by string equality, so any value other than exactly "pointer" takes
        // the event-offset path.
        if (this.mode.equals("pointer")) {
            // Use cursor position
            float x = PackedOffsets.offsetX(this.anchorState.getValue());
            float y = PackedOffsets.offsetY(this.anchorState.getValue());
            pointer = new NormalizedPointer((double) x, (double) y);
        } else {
            // Otherwise use the coordinates of the event
            double x = PackedOffsets.offsetX(offsetValue);
            double y = PackedOffsets.offsetY(offsetValue);
            ViewportRect lastRect = (ViewportRect) this.lastPosition.getValue();
            // A null lastPosition falls back to fallbackPosition. If both are null,
            // resolveTargetRect receives a null rect.
            if (lastRect == null) {
                lastRect = (ViewportRect) this.fallbackPosition.getValue();
            }
            pointer = PointerHelper.hitTestAt(
                    x,
                    y,
                    PointerInputLambdaKt.resolveTargetRect(this.hitTest, lastRect)
            );
        }
        // sent stays false when no pointer was resolved, so result records false without calling
        // the view model. Otherwise it holds the value returned by sendPointerEvent. The boxed
        // Boolean is written on every call, even when it repeats false.
        boolean sent = false;
        if (pointer != null) {
            double nx = pointer.x;
            double ny = pointer.y;
            boolean down = true;
            sent = this.viewModel.sendPointerEvent("left", nx, ny, down);
        }
        this.result.setValue((Object)sent);
        return Unit.INSTANCE;
    }
}
