/*
 * Adapts a two-argument drag callback to ControllerScreenKt.applyDragOffset. It receives an Offset
 * and a Boolean, packs the offset into a long, and forwards both along with the viewport, the view
 * model, the device id, the size, the density, the start point and the five MutableState holders
 * captured at construction.
 */
package app.remote.ui;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.unit.Density;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import com.obdavan.remote.controller.ControllerViewModel;
import remote.session.ViewportRect;

public final class DragOffsetLambda implements Function2 {
    public final ViewportRect viewport;
    public final ControllerViewModel viewModel;
    public final MutableState dragX;
    public final MutableState dragY;
    public final String deviceId;
    public final float width;
    public final float height;
    public final Density density;
    public final float startX;
    public final float startY;
    /**
     * These MutableState references are handed to applyDragOffset as the same instances the
     * constructor received, not as copies.
     */
    public final MutableState activeDragX;
    public final MutableState activeDragY;
    public final MutableState dragging;

    public DragOffsetLambda(
            ViewportRect viewport,
            ControllerViewModel viewModel,
            MutableState dragX,
            MutableState dragY,
            String deviceId,
            float width,
            float height,
            Density density,
            float startX,
            float startY,
            MutableState activeDragX,
            MutableState activeDragY,
            MutableState dragging) {
        this.viewport = viewport;
        this.viewModel = viewModel;
        this.dragX = dragX;
        this.dragY = dragY;
        this.deviceId = deviceId;
        this.width = width;
        this.height = height;
        this.density = density;
        this.startX = startX;
        this.startY = startY;
        this.activeDragX = activeDragX;
        this.activeDragY = activeDragY;
        this.dragging = dragging;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Offset offset = (Offset) obj;
        // Unboxing obj2 throws NullPointerException if it is null and ClassCastException if it is
        // not a Boolean. flag is passed through unchanged as the last argument.
        boolean flag = (Boolean) obj2;
        // PackedOffsets.packedOffset turns the Offset into a single long before the call, so
        // applyDragOffset receives the packed form rather than the Offset object.
        long packedOffset = PackedOffsets.packedOffset(offset);
        ControllerScreenKt.applyDragOffset(
                viewport,
                viewModel,
                dragX,
                dragY,
                deviceId,
                width,
                height,
                density,
                startX,
                startY,
                activeDragX,
                activeDragY,
                dragging,
                packedOffset,
                flag
        );
        return Unit.INSTANCE;
    }
}
