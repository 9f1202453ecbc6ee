package app.remote.ui;

import androidx.compose.runtime.MutableState;
import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;

/**
 * Click handler that starts the panel effect only when the dialog is requested and no connection
 * exists yet.
 */
public final class ShowDialogAction implements Function0 {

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
        // dialogState must hold a ControllerUiState; a non-null connection makes the click a
        // no-op.
        if (this.showDialog && ((ControllerUiState) this.dialogState.getValue()).connection == null) {
            // A new key coroutine is built on every click that passes the check.
            Function1 key = ViewModelEffectsKt.enterKeyEffect(this.viewModel);
            ControllerScreenKt.launchPanelEffect(this.context, this.controller, this.flag, this.deviceId, this.notice, this.viewModel, this.stateA, this.stateB, key);
        }
        return Unit.INSTANCE;
    }
}
