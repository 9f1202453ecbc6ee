/*
 * Handles a connect tap in one of two ways, picked by the constructor used. One launches a
 * RemoteCoroutine built from the application, both states and two handlers in the given scope. The
 * other passes a TV device to TvDisplayPanel.onConnectClick with the fixed tag "tv-start". Both
 * return Unit without waiting for any result.
 */
package app.remote.ui;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import app.session.RemoteApplication;
import com.obdavan.remote.controller.ControllerViewModel;

public final class ConnectAction implements Function0 {
    /**
     * The application constructor sets 0 and the device constructor sets 1; invoke treats any
     * non-zero value as the device case.
     */
    public final int $switching;
    public final Object $payload;
    public final CoroutineScope $scope;
    public final MutableState $state;
    public final MutableState $status;
    /**
     * $viewModel and $callback hold different types per constructor: a Function2 handler and a
     * Function1 on the application path, a ControllerViewModel and a MutableState on the device
     * path, so each branch casts them itself.
     */
    public final Object $viewModel;
    public final Object $callback;

    public ConnectAction(TvDevice device, CoroutineScope scope, MutableState state, MutableState status, ControllerViewModel viewModel, MutableState callback) {
        this.$switching = 1;
        this.$payload = device;
        this.$scope = scope;
        this.$state = state;
        this.$status = status;
        this.$viewModel = viewModel;
        this.$callback = callback;
    }

    public ConnectAction(CoroutineScope scope, RemoteApplication application, MutableState state, MutableState status, Function2 handler, Function1 callback) {
        this.$switching = 0;
        this.$scope = scope;
        this.$payload = application;
        this.$state = state;
        this.$status = status;
        this.$viewModel = handler;
        this.$callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (this.$switching) {
            case 0: {
                RemoteApplication root = (RemoteApplication) this.$payload;
                Function2 handler = (Function2) this.$viewModel;
                Function1 callback = (Function1) this.$callback;
                // Wraps the application, both states and both handlers in a RemoteCoroutine and
                // launches it in $scope. invoke returns without waiting for it.
                RemoteCoroutine coroutine = new RemoteCoroutine(root, this.$state, this.$status, handler, callback, null, 0);
                BuildersKt.launch(this.$scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, coroutine);
                return Unit.INSTANCE;
            }
            default: {
                ControllerViewModel viewModel = (ControllerViewModel) this.$viewModel;
                MutableState callback = (MutableState) this.$callback;
                TvDevice device = (TvDevice) this.$payload;
                // The scope, both states, the view model, the callback state, the tag and the
                // device are passed in that order.
                TvDisplayPanel.onConnectClick(this.$scope, this.$state, this.$status,
                        viewModel, callback, "tv-start", device);
                return Unit.INSTANCE;
            }
        }
    }
}
