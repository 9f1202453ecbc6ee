/*
 * When invoked with two arguments, renders AccountScreen with the stored view model, back action
 * and C0.q_2 value, passing $$changed with bit 0 set. Both $switching branches make this same
 * call, so the value makes no difference to the result.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class PageSetupAction implements e5.e_2 {
    public final int $switching;
    public final ControllerViewModel $viewModel;
    public final e5.a_2 $onBack;
    public final C0.q_2 $config;
    public final int $$changed;

    public PageSetupAction(ControllerViewModel controllerViewModel, e5.a_2 function0, C0.q_2 modifier, int i, int i2) {
        this.$switching = i2;
        this.$viewModel = controllerViewModel;
        this.$onBack = function0;
        this.$config = modifier;
        this.$$changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // A first argument that is not q0.o_2 or a second that is not a Number throws
        // ClassCastException; the number's value is ignored.
        q0.o_2 composer = (q0.o_2) obj;
        ((Number) obj2).intValue();
        switch (this.$switching) {
            case 0:
                AccountScreenKt.AccountScreen(this.$viewModel, this.$onBack, this.$config, composer, q0.d_2.e0(this.$$changed | 1));
                break;
            default:
                AccountScreenKt.AccountScreen(this.$viewModel, this.$onBack, this.$config, composer, q0.d_2.e0(this.$$changed | 1));
                break;
        }
        return R4.A_2.a;
    }
}
