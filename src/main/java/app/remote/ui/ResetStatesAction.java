package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import com.obdavan.remote.controller.remote.QuickReplyPreset;

/**
 * Marks the UI busy, closes the panel, then launches QuickReplyRunner with all captured states.
 */
public final class ResetStatesAction implements e5.a_2 {
    public final p5.v_2 scope;
    public final q0.T_2 busyState;
    public final q0.T_2 openState;
    public final ControllerViewModel model;
    public final QuickReplyPreset preset;
    public final ControllerState2 controllerState;
    public final boolean flag;
    public final long value;
    public final RemoteInputTarget inputTarget;
    public final q0.T_2 textState;
    public final q0.T_2 statusState;
    public final q0.T_2 errorState;

    public ResetStatesAction(p5.v_2 coroutineScope, q0.T_2 mutableState, q0.T_2 mutableState2, ControllerViewModel controllerViewModel, QuickReplyPreset quickReplyPreset, ControllerState2 controllerState2, boolean z, long j, RemoteInputTarget remoteInputTarget, q0.T_2 mutableState3, q0.T_2 mutableState4, q0.T_2 mutableState5) {
        this.scope = coroutineScope;
        this.busyState = mutableState;
        this.openState = mutableState2;
        this.model = controllerViewModel;
        this.preset = quickReplyPreset;
        this.controllerState = controllerState2;
        this.flag = z;
        this.value = j;
        this.inputTarget = remoteInputTarget;
        this.textState = mutableState3;
        this.statusState = mutableState4;
        this.errorState = mutableState5;
    }

    @Override
    public final Object invoke() {
        int i = ControllerScreenKt.ZERO_INDEX;
        q0.T_2 mutableState = this.busyState;
        Boolean bool = Boolean.TRUE;
        // Busy is set and open is cleared before the launch, so the UI reflects both changes even
        // before the runner starts.
        mutableState.setValue(bool);
        this.openState.setValue(Boolean.FALSE);
        q0.T_2 mutableState2 = this.errorState;
        ControllerViewModel controllerViewModel = this.model;
        QuickReplyPreset quickReplyPreset = this.preset;
        ControllerState2 controllerState2 = this.controllerState;
        boolean z = this.flag;
        long j = this.value;
        RemoteInputTarget remoteInputTarget = this.inputTarget;
        q0.T_2 mutableState3 = this.textState;
        q0.T_2 mutableState4 = this.statusState;
        // Argument order is text, status, error, open, then busy. These all share the q0.T_2 type,
        // so swapping two still compiles but updates the wrong state. The runner gets the same
        // open and busy states so that it can reset them.
        QuickReplyRunner quickReplyRunner = new QuickReplyRunner(controllerViewModel, quickReplyPreset, controllerState2, z, j, remoteInputTarget, mutableState3, mutableState4, mutableState2, this.openState, mutableState, null);
        p5.x.v(this.scope, null, null, quickReplyRunner, 3);
        return R4.A_2.a;
    }
}
