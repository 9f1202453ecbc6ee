/*
 * Runs when the connection check is triggered. It either starts a panel effect in the given
 * coroutine scope or only marks loading, depending on the loading flag, the actions' enabled state
 * and the current text field value. All captured state arrives through the constructor. invoke
 * writes only loadingFlow itself and hands the other states on to
 * ControllerScreenKt.launchPanelEffect.
 */
package app.remote.ui;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.text.input.TextFieldValue;
import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;

public final class ConnectionCheckAction implements Function0 {
    public final boolean loading;
    public final RemoteImageActions state;
    public final MutableState sessionFlow;
    public final MutableState loadingFlow;
    public final CoroutineScope scope;
    public final SyncEngine navigator;
    public final boolean online;
    public final long timeoutMillis;
    public final ControllerSession config;
    public final ControllerViewModel viewModel;
    public final MutableState errorFlow;
    public final MutableState retryFlow;

    public ConnectionCheckAction(boolean loading, RemoteImageActions state, MutableState sessionFlow,
            MutableState loadingFlow, CoroutineScope scope, SyncEngine navigator,
            boolean online, long timeoutMillis, ControllerSession config, ControllerViewModel viewModel,
            MutableState errorFlow, MutableState retryFlow) {
        this.loading = loading;
        this.state = state;
        this.sessionFlow = sessionFlow;
        this.loadingFlow = loadingFlow;
        this.scope = scope;
        this.navigator = navigator;
        this.online = online;
        this.timeoutMillis = timeoutMillis;
        this.config = config;
        this.viewModel = viewModel;
        this.errorFlow = errorFlow;
        this.retryFlow = retryFlow;
    }

    @Override
    public final Object invoke() {
        boolean loading = this.loading;
        MutableState loadingFlow = this.loadingFlow;
        RemoteImageActions actions;
        // All three must hold to start: loading is set, state is enabled, and the current
        // session value has no composition. Because of short-circuiting, state and sessionFlow are read only
        // when loading is true.
        if (loading && (actions = this.state).enabled && !TextFieldValues.hasComposition((TextFieldValue) sessionFlow.getValue())) {
            // loadingFlow is cleared before the launch, so the flag reads false while
            // launchPanelEffect runs; the else branch sets it true instead.
            loadingFlow.setValue(Boolean.FALSE);
            // The loader gets the same RemoteImageActions instance that passed the enabled test,
            // with null and 0 as its other arguments.
            DeviceInfoLoader loader = new DeviceInfoLoader(actions, null, 0);
            ControllerScreenKt.launchPanelEffect(scope, navigator, online, timeoutMillis, config, viewModel,
                    errorFlow, retryFlow, loader);
        } else {
            // Reached when loading is false, the actions are disabled, or the text field value has
            // a composition; no effect is launched in that case.
            loadingFlow.setValue(Boolean.TRUE);
        }
        return Unit.INSTANCE;
    }
}
