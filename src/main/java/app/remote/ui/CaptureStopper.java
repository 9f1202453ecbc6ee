/*
 * When built for an active connection, returns the screen to ScreenPage.MAIN, hides the page, sets
 * the auto-loading value to 0 and clears the loading flag; otherwise it changes nothing. invoke
 * makes a fresh copy through create with the same captured states and runs it straight away.
 */
package app.remote.ui;

public final class CaptureStopper extends X4.i_2 implements e5.e_2 {
    public final boolean $isActiveConnection;
    public final q0.T_2 $screenState;
    public final q0.T_2 $pageVisible;
    public final q0.X_2 $autoLoading;
    public final q0.T_2 $loading;

    public CaptureStopper(boolean z, q0.T_2 state, q0.T_2 state2, q0.X_2 x_2, q0.T_2 state3,
            V4.d_2 continuation) {
        super(2, continuation);
        this.$isActiveConnection = z;
        this.$screenState = state;
        this.$pageVisible = state2;
        this.$autoLoading = x_2;
        this.$loading = state3;
    }

    @Override
    public final V4.d_2 create(Object obj, V4.d_2 continuation) {
        boolean z = this.$isActiveConnection;
        q0.T_2 state = this.$screenState;
        q0.T_2 state2 = this.$pageVisible;
        q0.X_2 x_2 = this.$autoLoading;
        q0.T_2 state3 = this.$loading;
        return new CaptureStopper(z, state, state2, x_2, state3, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument is cast to p5.v_2 but not kept, so another type throws
        // ClassCastException.
        CaptureStopper stopper = (CaptureStopper) create((p5.v_2) obj, (V4.d_2) obj2);
        R4.A_2 unit = R4.A_2.a;
        stopper.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        W4.a_2 coroutineSingletons = W4.a_2.COROUTINE_SUSPENDED;
        C.e_2.o0(obj);
        // The four resets run in this order, and only when the flag was true at construction; it
        // is never read again later.
        if (this.$isActiveConnection) {
            this.$screenState.setValue(ScreenPage.MAIN);
            AnimatedPageContent.setPageVisible(this.$pageVisible, false);
            this.$autoLoading.h(0.0f);
            this.$loading.setValue(Boolean.FALSE);
        }
        return R4.A_2.a;
    }
}
