/*
 * A one-argument suspending body over a captured view model, with mode choosing the work. Mode 0
 * sends "backspace" and mode 1 sends "enter" through sendActionIfAllowed. Mode 2 starts a remote
 * session with "DELETE" and true. Any higher mode returns reminderPreferences from the current
 * ControllerUiState. invoke creates a fresh instance bound to the passed continuation and runs it
 * with Unit.
 */
package app.remote.ui;

import app.core.coroutines.Continuation;
import app.core.coroutines.impl.SuspendLambda;
import app.core.coroutines.intrinsics.CoroutineSingletons;
import app.core.functions.Function1;
import app.core.types.Unit;
import app.util.CoroutineUtils;
import com.obdavan.remote.controller.ControllerViewModel;

/**
 * Kotlin suspend function with one argument compiled to SuspendLambda.
 * They all have access to a ControllerViewModel instance.
 */
public final class ViewModelKeyCoroutine extends SuspendLambda implements Function1 {

    public final int mode;
    public final ControllerViewModel viewModel;

    public ViewModelKeyCoroutine(ControllerViewModel viewModel, Continuation continuation, int mode) {
        super(1, continuation);
        this.viewModel = viewModel;
        this.mode = mode;
    }

    @Override
    public final Continuation create(Continuation continuation) {
        // Each copy carries the same view model and mode. Any mode above 2 becomes 3, which
        // invokeSuspend treats the same as its default branch.
        switch (mode) {
            case 0:
                return new ViewModelKeyCoroutine(viewModel, continuation, 0);
            case 1:
                return new ViewModelKeyCoroutine(viewModel, continuation, 1);
            case 2:
                return new ViewModelKeyCoroutine(viewModel, continuation, 2);
            default:
                return new ViewModelKeyCoroutine(viewModel, continuation, 3);
        }
    }

    @Override
    public final Object invoke(Object p1) {
        Continuation continuation = (Continuation) p1;
        switch (mode) {
            case 0:
                return ((ViewModelKeyCoroutine) create( continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((ViewModelKeyCoroutine) create(continuation)).invokeSuspend(Unit.INSTANCE);
            case 2:
                return ((ViewModelKeyCoroutine) create( continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((ViewModelKeyCoroutine) create(continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object param) {
        // The view model is read into a local once. Each branch then calls checkResult on param
        // before doing its own work.
        ControllerViewModel viewModel = this.viewModel;
        switch (mode) {
            case 0: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.checkResult(param);
                viewModel.sendActionIfAllowed("backspace");
                return Unit.INSTANCE;
            }
            case 1: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.checkResult(param);
                viewModel.sendActionIfAllowed("enter");
                return Unit.INSTANCE;
            }
            case 2: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.checkResult(param);
                ControllerViewModelCompanion companion = ControllerViewModel.Companion;
                // The string and flag are passed exactly as given, and this branch returns Unit
                // rather than the result of the session call.
                viewModel.startRemoteSession("DELETE", true);
                return Unit.INSTANCE;
            }
            default: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.checkResult(param);
                // uiState's value is cast to ControllerUiState without a null check, so it must
                // hold one whenever this branch runs. Its reminderPreferences field becomes the
                // coroutine's result.
                return ((ControllerUiState) viewModel.uiState.getValue()).reminderPreferences;
            }
        }
    }
}
