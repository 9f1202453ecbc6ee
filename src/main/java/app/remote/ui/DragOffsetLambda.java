package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import remote.session.ViewportRect;

/**
 * Forwards each drag update, with all captured viewport, size and state values, to
 * applyDragOffset.
 */
public final class DragOffsetLambda implements e5.e_2 {
    public final ViewportRect viewport;
    public final ControllerViewModel viewModel;
    public final q0.T_2 dragX;
    public final q0.T_2 dragY;
    public final String deviceId;
    public final float width;
    public final float height;
    public final v1.b_2 density;
    public final float startX;
    public final float startY;
    public final q0.T_2 activeDragX;
    public final q0.T_2 activeDragY;
    public final q0.T_2 dragging;

    public DragOffsetLambda(
            ViewportRect viewport,
            ControllerViewModel viewModel,
            q0.T_2 dragX,
            q0.T_2 dragY,
            String deviceId,
            float width,
            float height,
            v1.b_2 density,
            float startX,
            float startY,
            q0.T_2 activeDragX,
            q0.T_2 activeDragY,
            q0.T_2 dragging) {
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
        I0.c_2 offset = (I0.c_2) obj;
        // obj2 is unboxed directly, so a null throws NullPointerException.
        boolean flag = (Boolean) obj2;
        // The offset arrives packed into a single long, and it is passed on without being
        // unpacked.
        long packedOffset = offset.a;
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
        return R4.A_2.a;
    }
}
