/*
 * Holds four captured values and a flag, and when invoked with two arguments renders either the
 * controller state through AttachmentUiKt.renderControllerState or the account menu through
 * AccountScreenKt.AccountMenu, picked by $switching. Cases 0 and 1 make the same call. The second
 * constructor always sets 2, while the first takes the value from its caller, and any value other
 * than 0 or 1 takes the menu path.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import remote.session.RemoteMediaState;

public final class GroupAction implements e5.e_2 {
    public final int $switching;
    public final Object $session;
    public final Object $state;
    public final Object $viewModel;
    public final Object $config;
    public final boolean $changed;

    /**
     * Only switching decides the branch; i is not kept, and invoke passes fixed flag values
     * instead.
     */
    public GroupAction(ControllerState session, RemoteMediaState state, ControllerViewModel viewModel, C0.q_2 config, boolean changed, int i, int switching) {
        this.$switching = switching;
        this.$session = session;
        this.$state = state;
        this.$viewModel = viewModel;
        this.$config = config;
        this.$changed = changed;
    }

    public GroupAction(boolean changed, e5.a_2 session, e5.a_2 state, e5.a_2 viewModel, e5.a_2 config, int i) {
        this.$switching = 2;
        this.$changed = changed;
        this.$session = session;
        this.$state = state;
        this.$viewModel = viewModel;
        this.$config = config;
    }

    @Override
    public final Object invoke(Object composer, Object captured) {
        switch (this.$switching) {
            case 0: {
                ControllerState session = (ControllerState) this.$session;
                RemoteMediaState state = (RemoteMediaState) this.$state;
                ControllerViewModel viewModel = (ControllerViewModel) this.$viewModel;
                C0.q_2 config = (C0.q_2) this.$config;
                // The second argument must be an Integer, which the cast checks; its value is
                // unused, and the flags passed on are always 3072 | 1, that is 3073.
                q0.o_2 composer2 = (q0.o_2) composer;
                ((Integer) captured).getClass();
                AttachmentUiKt.renderControllerState(session, state, viewModel, config, this.$changed,
                        composer2, q0.d_2.e0(3072 | 1));
                break;
            }
            case 1: {
                ControllerState session = (ControllerState) this.$session;
                RemoteMediaState state = (RemoteMediaState) this.$state;
                ControllerViewModel viewModel = (ControllerViewModel) this.$viewModel;
                C0.q_2 config = (C0.q_2) this.$config;
                q0.o_2 composer2 = (q0.o_2) composer;
                ((Integer) captured).getClass();
                AttachmentUiKt.renderControllerState(session, state, viewModel, config, this.$changed,
                        composer2, q0.d_2.e0(3072 | 1));
                break;
            }
            // All four fields must be e5.a_2 here, or the casts throw ClassCastException.
            default: {
                e5.a_2 session = (e5.a_2) this.$session;
                e5.a_2 state = (e5.a_2) this.$state;
                e5.a_2 viewModel = (e5.a_2) this.$viewModel;
                e5.a_2 config = (e5.a_2) this.$config;
                q0.o_2 composer2 = (q0.o_2) composer;
                ((Integer) captured).getClass();
                AccountScreenKt.AccountMenu(this.$changed, session, state, viewModel, config,
                        composer2, q0.d_2.e0(24577));
                break;
            }
        }
        return R4.A_2.a;
    }
}
