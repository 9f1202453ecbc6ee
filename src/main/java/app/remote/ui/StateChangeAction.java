/*
 * Renders one of two screens from a controller state, a view model and a C0.q_2 value when invoked
 * with two arguments: DeviceRemovalRoute when $switching is 0, AttachmentPanel for any other
 * value.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class StateChangeAction implements e5.e_2 {
    public final int $switching;
    public final ControllerState $session;
    public final ControllerViewModel $viewModel;
    public final C0.q_2 $config;
    public final int $$changed;

    public StateChangeAction(ControllerState controllerState, ControllerViewModel controllerViewModel, C0.q_2 modifier, int i, int switching) {
        this.$switching = switching;
        this.$session = controllerState;
        this.$viewModel = controllerViewModel;
        this.$config = modifier;
        this.$$changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Casts throw ClassCastException if the first argument is not q0.o_2 or the second is not
        // a Number.
        q0.o_2 composer = (q0.o_2) obj;
        ((Number) obj2).intValue();
        switch (this.$switching) {
            case 0:
                // Both calls receive $$changed with bit 0 forced on, so 2 becomes 3.
                LoginDevicesKt.DeviceRemovalRoute(this.$session, this.$viewModel, this.$config, composer, q0.d_2.e0(this.$$changed | 1));
                break;
            default:
                AttachmentUiKt.AttachmentPanel(this.$session, this.$viewModel, this.$config, composer, q0.d_2.e0(this.$$changed | 1));
                break;
        }
        return R4.A_2.a;
    }
}
