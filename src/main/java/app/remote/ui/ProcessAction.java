/*
 * When invoked with two arguments, renders LoginDevicesGate with the stored controller state, the
 * view model and $$changed with bit 0 set; both $switching branches make this same call.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class ProcessAction implements e5.e_2 {
    public final int $switching;
    public final ControllerState $session;
    public final ControllerViewModel $viewModel;
    public final int $$changed;

    public ProcessAction(ControllerState session, ControllerViewModel viewModel, int changed, int switching) {
        this.$switching = switching;
        this.$session = session;
        this.$viewModel = viewModel;
        this.$$changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object captured) {
        // The second argument must be a Number and its value is unused; a $$changed of 6 goes on
        // as 7, while an odd value passes through unchanged.
        q0.o_2 composer2 = (q0.o_2) composer;
        ((Number) captured).intValue();
        switch (this.$switching) {
            case 0:
                LoginDevicesKt.LoginDevicesGate(this.$session, this.$viewModel, composer2,
                        q0.d_2.e0(this.$$changed | 1));
                break;
            default:
                LoginDevicesKt.LoginDevicesGate(this.$session, this.$viewModel, composer2,
                        q0.d_2.e0(this.$$changed | 1));
                break;
        }
        return R4.A_2.a;
    }
}
