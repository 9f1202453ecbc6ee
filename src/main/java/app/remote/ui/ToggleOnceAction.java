/*
 * Click handler that runs a disconnect-style sequence at most once while a busy flag is set. It
 * marks itself busy, hides a visible flag, runs two actions, resets the view model's session, and
 * reports the captured text to an optional callback. Repeated taps, and taps while the controller
 * state reports disconnecting, do nothing.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import androidx.compose.runtime.MutableState;

public final class ToggleOnceAction implements Function0 {
    public final ControllerUiState controllerState;
    public final Function0 firstAction;
    public final Function0 secondAction;
    public final ControllerViewModel model;
    public final Function1 onDone;
    public final String text;
    public final MutableState busyState;
    public final MutableState visibleState;

    public ToggleOnceAction(ControllerUiState controllerState, Function0 function0, Function0 function02, ControllerViewModel controllerViewModel, Function1 function1, String str, MutableState mutableState, MutableState mutableState2) {
        this.controllerState = controllerState;
        this.firstAction = function0;
        this.secondAction = function02;
        this.model = controllerViewModel;
        this.onDone = function1;
        this.text = str;
        this.busyState = mutableState;
        this.visibleState = mutableState2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        boolean booleanValue = ((Boolean) this.busyState.getValue()).booleanValue();
        ControllerUiState controllerState = this.controllerState;
        // Returns early if busyState is true or controllerState.getDisconnecting() is true, so the
        // side effects below cannot overlap.
        if (booleanValue || controllerState.getDisconnecting()) {
            return Unit.INSTANCE;
        }
        // Busy is set before any action runs, so a re-entrant call made from inside those actions
        // sees true and returns early. This method never clears busyState, so later invocations do
        // nothing while it stays true.
        this.busyState.setValue(Boolean.TRUE);
        this.visibleState.setValue(Boolean.FALSE);
        // The order is fixed: first action, then second action, then resetSession, then onDone.
        // onDone therefore sees the session already reset.
        this.firstAction.invoke();
        this.secondAction.invoke();
        this.model.resetSession();
        Function1 function1 = this.onDone;
        // onDone is optional; when it is null the sequence still completes without reporting the
        // text.
        if (function1 != null) {
            function1.invoke(this.text);
        }
        return Unit.INSTANCE;
    }
}
