package app.remote.ui;

import remote.session.ViewportRect;
import com.obdavan.remote.controller.ControllerViewModel;

/**
 * Kind 0 calls applyDragOffset with a final false, and any other kind calls it with true. All
 * other arguments are identical.
 */
public final class ToggleCallback implements e5.c_2 {
    public final int kind;
    public final ViewportRect sheetSize;
    public final ControllerViewModel model;
    public final q0.T_2 dragState;
    public final q0.T_2 touchGuardDpPx;
    public final String presetId;
    public final float rowHeightPx;
    public final float specialRowWidthPx;
    public final v1.b_2 density;
    public final float specialContainerSizePx;
    public final float paddingPx;
    public final q0.T_2 offsetState;
    public final q0.T_2 navBarHeightPx;
    public final q0.T_2 touchGuardPx;

    /**
     * Several adjacent floats and states share a type, so a reordered argument still compiles. The
     * order must match the field assignments below.
     */
    public ToggleCallback(ViewportRect viewportRect, ControllerViewModel controllerViewModel, q0.T_2 mutableState, q0.T_2 mutableState2, String str, float f, float f2, v1.b_2 density, float f3, float f4, q0.T_2 mutableState3, q0.T_2 mutableState4, q0.T_2 mutableState5, int i) {
        this.kind = i;
        this.sheetSize = viewportRect;
        this.model = controllerViewModel;
        this.dragState = mutableState;
        this.touchGuardDpPx = mutableState2;
        this.presetId = str;
        this.rowHeightPx = f;
        this.specialRowWidthPx = f2;
        this.density = density;
        this.specialContainerSizePx = f3;
        this.paddingPx = f4;
        this.offsetState = mutableState3;
        this.navBarHeightPx = mutableState4;
        this.touchGuardPx = mutableState5;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // The boxed offset is unwrapped to its packed long before being passed.
                long j = ((I0.c_2) obj).a;
                ControllerScreenKt.applyDragOffset(this.sheetSize, this.model, this.dragState, this.touchGuardDpPx, this.presetId, this.rowHeightPx, this.specialRowWidthPx, this.density, this.specialContainerSizePx, this.paddingPx, this.offsetState, this.navBarHeightPx, this.touchGuardPx, j, false);
                return R4.A_2.a;
            default:
                long j2 = ((I0.c_2) obj).a;
                ControllerScreenKt.applyDragOffset(this.sheetSize, this.model, this.dragState, this.touchGuardDpPx, this.presetId, this.rowHeightPx, this.specialRowWidthPx, this.density, this.specialContainerSizePx, this.paddingPx, this.offsetState, this.navBarHeightPx, this.touchGuardPx, j2, true);
                return R4.A_2.a;
        }
    }
}
