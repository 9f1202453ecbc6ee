/*
 * On invoke, sets busyState to true and openState to false, then calls
 * QuickReplyRunnerKt.launchQuickReplyRunner. The runner receives the scope, view model, preset,
 * sync engine, flag, value, input target and five states. Every input is fixed at construction, so
 * repeated invocations pass the same objects each time.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import com.obdavan.remote.controller.remote.QuickReplyPreset;
import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;

public final class ResetStatesAction implements Function0 {
    public final CoroutineScope scope;
    public final MutableState busyState;
    public final MutableState openState;
    public final ControllerViewModel model;
    public final QuickReplyPreset preset;
    public final SyncEngine controllerState;
    public final boolean flag;
    public final long value;
    public final RemoteInputTarget inputTarget;
    public final MutableState textState;
    public final MutableState statusState;
    public final MutableState errorState;

    /**
     * The constructor takes the states in the order busy, open, text, status, error, which differs
     * from the order the runner takes them in. The field names, not parameter positions, keep each
     * state matched.
     */
    public ResetStatesAction(CoroutineScope coroutineScope, MutableState mutableState, MutableState mutableState2, ControllerViewModel controllerViewModel, QuickReplyPreset quickReplyPreset, SyncEngine controllerState2, boolean z, long j, RemoteInputTarget remoteInputTarget, MutableState mutableState3, MutableState mutableState4, MutableState mutableState5) {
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
        MutableState mutableState = this.busyState;
        Boolean bool = Boolean.TRUE;
        // These two writes happen synchronously before launchQuickReplyRunner is called, so the
        // runner already sees busy as true and open as false.
        mutableState.setValue(bool);
        this.openState.setValue(Boolean.FALSE);
        MutableState mutableState2 = this.errorState;
        ControllerViewModel controllerViewModel = this.model;
        QuickReplyPreset quickReplyPreset = this.preset;
        SyncEngine controllerState2 = this.controllerState;
        boolean z = this.flag;
        long j = this.value;
        RemoteInputTarget remoteInputTarget = this.inputTarget;
        MutableState mutableState3 = this.textState;
        MutableState mutableState4 = this.statusState;
        // Argument order is text, status, error, open, then busy. These all share the MutableState type,
        // so swapping two still compiles but updates the wrong state. The runner gets the same
        // open and busy states so that it can reset them.
        QuickReplyRunnerKt.launchQuickReplyRunner(this.scope, controllerViewModel, quickReplyPreset, controllerState2, z, j, remoteInputTarget, mutableState3, mutableState4, mutableState2, this.openState, mutableState);
        return Unit.INSTANCE;
    }
}
