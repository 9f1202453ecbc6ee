package app.remote.ui;

import app.session.RemoteApplication;
import com.obdavan.remote.controller.ControllerViewModel;

/**
 * $payload, $viewModel and $callback hold different types per constructor, so each branch casts
 * them to its own types.
 */
public final class ConnectAction implements e5.a_2 {
    public final int $switching;
    public final Object $payload;
    public final u5.c_2 $scope;
    public final q0.T_2 $state;
    public final q0.T_2 $status;
    public final Object $viewModel;
    public final Object $callback;

    /**
     * Sets $switching to 1. The branch passes the device on to TvDisplayPanel.onConnectClick with
     * the tag "tv-start".
     */
    public ConnectAction(TvDevice device, u5.c_2 scope, q0.T_2 state, q0.T_2 status, ControllerViewModel viewModel, q0.T_2 callback) {
        this.$switching = 1;
        this.$payload = device;
        this.$scope = scope;
        this.$state = state;
        this.$status = status;
        this.$viewModel = viewModel;
        this.$callback = callback;
    }

    public ConnectAction(u5.c_2 scope, RemoteApplication application, q0.T_2 state, q0.T_2 status, e5.e_2 handler, e5.c_2 callback) {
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
                e5.e_2 handler = (e5.e_2) this.$viewModel;
                e5.c_2 callback = (e5.c_2) this.$callback;
                // Wraps the application, both states and both handlers in a RemoteCoroutine and
                // hands it to p5.x.v with $scope. invoke returns without waiting for it.
                RemoteCoroutine coroutine = new RemoteCoroutine(root, this.$state, this.$status, handler, callback, null, 0);
                p5.x.v(this.$scope, null, null, coroutine, 3);
                return R4.A_2.a;
            }
            default: {
                ControllerViewModel viewModel = (ControllerViewModel) this.$viewModel;
                q0.T_2 callback = (q0.T_2) this.$callback;
                TvDevice device = (TvDevice) this.$payload;
                TvDisplayPanel.onConnectClick(this.$scope, this.$state, this.$status,
                        viewModel, callback, "tv-start", device);
                return R4.A_2.a;
            }
        }
    }
}
