/*
 * Captures the eleven arguments of AccountScreenKt.settingsContent plus the caller's changed
 * flags, and makes that call each time invoke runs, passing the first argument on as the composer.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class SettingsContentLambda implements e5.e_2 {
    public final ControllerUiState state;
    public final ControllerViewModel viewModel;
    public final e5.a_2 onBack;
    public final e5.c_2 onTabSelected;
    public final MembershipPromo promo;
    public final e5.a_2 onRetry;
    public final C0.q_2 modifier2;
    public final e5.a_2 onSignIn;
    public final String deviceId;
    public final e5.a_2 onDelete;
    public final e5.a_2 onRefresh;
    public final int changed;

    public SettingsContentLambda(
            ControllerUiState state,
            ControllerViewModel viewModel,
            e5.a_2 onBack,
            e5.c_2 onTabSelected,
            MembershipPromo promo,
            e5.a_2 onRetry,
            C0.q_2 modifier2,
            e5.a_2 onSignIn,
            String deviceId,
            e5.a_2 onDelete,
            e5.a_2 onRefresh,
            int changed) {
        this.state = state;
        this.viewModel = viewModel;
        this.onBack = onBack;
        this.onTabSelected = onTabSelected;
        this.promo = promo;
        this.onRetry = onRetry;
        this.modifier2 = modifier2;
        this.onSignIn = onSignIn;
        this.deviceId = deviceId;
        this.onDelete = onDelete;
        this.onRefresh = onRefresh;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 composer = (q0.o_2) obj;
        ((Number) obj2).intValue();
        // Bit 0 of the stored flags is set before q0.d_2.e0 is applied, so changed = 8 becomes 9.
        // The second invoke argument only has to be a Number.
        int changedFlags = q0.d_2.e0(this.changed | 1);
        // Arguments follow the constructor's order exactly, so adding or moving a settingsContent
        // parameter means updating the constructor, the fields and this call together.
        AccountScreenKt.settingsContent(this.state, this.viewModel, this.onBack, this.onTabSelected, this.promo, this.onRetry, this.modifier2, this.onSignIn, this.deviceId, this.onDelete, this.onRefresh, composer, changedFlags);
        return R4.A_2.a;
    }
}
