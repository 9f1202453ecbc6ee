/*
 * Captures everything a Done click in the editor needs and, when invoked, turns it into a single
 * launchPanelEffect call carrying an enter key effect. The view model supplies the effect and is
 * also one of the forwarded arguments. The scope, engine, flag, device id, input target and two
 * further states pass straight through.
 */
package app.remote.ui;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.text.input.TextFieldValue;
import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;

/**
 * The editor's Done action: sends enter through the panel effect when enabled and no composition
 * is open.
 */
public final class ShowDialogAction implements Function0 {

    /**
     * showDialog is fixed at construction, so a false value disables the action for the lifetime
     * of this object.
     */
    public final boolean showDialog;
    public final MutableState dialogState;
    public final ControllerViewModel viewModel;
    public final CoroutineScope context;
    public final SyncEngine controller;
    public final boolean flag;
    public final long deviceId;
    public final RemoteInputTarget notice;
    public final MutableState stateA;
    public final MutableState stateB;

    public ShowDialogAction(boolean showDialog, MutableState dialogState, ControllerViewModel viewModel, CoroutineScope context, SyncEngine controller, boolean flag, long deviceId, RemoteInputTarget notice, MutableState stateA, MutableState stateB) {
        this.showDialog = showDialog;
        this.dialogState = dialogState;
        this.viewModel = viewModel;
        this.context = context;
        this.controller = controller;
        this.flag = flag;
        this.deviceId = deviceId;
        this.notice = notice;
        this.stateA = stateA;
        this.stateB = stateB;
    }

    @Override
    public final Object invoke() {
        // dialogState holds the editor's TextFieldValue; while the IME still composes, the click is
        // a no-op.
        if (this.showDialog && !ViewModelEffectsKt.isComposing((TextFieldValue) this.dialogState.getValue())) {
            // The enter effect is built on each click from the view model, rather than once at
            // construction.
            Function1 key = ViewModelEffectsKt.enterKeyEffect(this.viewModel);
            ControllerScreenKt.launchPanelEffect(this.context, this.controller, this.flag, this.deviceId, this.notice, this.viewModel, this.stateA, this.stateB, key);
        }
        // Unit is returned whether or not the effect was launched, so the caller cannot tell which
        // happened.
        return Unit.INSTANCE;
    }
}
