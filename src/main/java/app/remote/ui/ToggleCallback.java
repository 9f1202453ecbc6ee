/*
 * Acts as a one-argument callback. It converts the argument with PackedOffsets.packedOffset and
 * calls ControllerScreenKt.applyDragOffset with that offset plus the stored sheet size, view
 * model, states, preset id, pixel measures and density. Kind 0 passes false as the final flag and
 * any other kind passes true; nothing else differs between the branches.
 */
package app.remote.ui;

import remote.session.ViewportRect;
import com.obdavan.remote.controller.ControllerViewModel;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.unit.Density;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ToggleCallback implements Function1 {
    public final int kind;
    public final ViewportRect sheetSize;
    public final ControllerViewModel model;
    public final MutableState dragState;
    public final MutableState touchGuardDpPx;
    public final String presetId;
    public final float rowHeightPx;
    public final float specialRowWidthPx;
    public final Density density;
    public final float specialContainerSizePx;
    public final float paddingPx;
    public final MutableState offsetState;
    public final MutableState navBarHeightPx;
    public final MutableState touchGuardPx;

    /**
     * Several parameters share a type, and only their position tells them apart: the four floats
     * (rowHeightPx, specialRowWidthPx, specialContainerSizePx, paddingPx) and the five
     * MutableStates. Swapping two still compiles but feeds wrong values to applyDragOffset.
     */
    public ToggleCallback(ViewportRect viewportRect, ControllerViewModel controllerViewModel, MutableState mutableState, MutableState mutableState2, String str, float f, float f2, Density density, float f3, float f4, MutableState mutableState3, MutableState mutableState4, MutableState mutableState5, int i) {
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
                long j = PackedOffsets.packedOffset(obj);
                // Arguments follow the constructor's order with the offset and flag appended. Any
                // change to applyDragOffset's parameters must be matched in both branches.
                ControllerScreenKt.applyDragOffset(this.sheetSize, this.model, this.dragState, this.touchGuardDpPx, this.presetId, this.rowHeightPx, this.specialRowWidthPx, this.density, this.specialContainerSizePx, this.paddingPx, this.offsetState, this.navBarHeightPx, this.touchGuardPx, j, false);
                return Unit.INSTANCE;
            default:
                long j2 = PackedOffsets.packedOffset(obj);
                ControllerScreenKt.applyDragOffset(this.sheetSize, this.model, this.dragState, this.touchGuardDpPx, this.presetId, this.rowHeightPx, this.specialRowWidthPx, this.density, this.specialContainerSizePx, this.paddingPx, this.offsetState, this.navBarHeightPx, this.touchGuardPx, j2, true);
                return Unit.INSTANCE;
        }
    }
}
