package app.remote.ui;

/**
 * Reacts to each page index emitted by the pager.
 */
public final class PageIndexCollector implements s5.h_2 {
    public final b0.o0_2 pagerState;
    public final v1.b_2 density;
    public final H0.h_2 focusOwner;
    public final q0.T_2 focused;
    public final q0.Y_2 callbackState;
    public final q0.T_2 onClear;

    public PageIndexCollector(
            b0.o0_2 pagerState,
            v1.b_2 density,
            H0.h_2 focusOwner,
            q0.T_2 focused,
            q0.Y_2 callbackState, q0.T_2 onClear) {
        this.pagerState = pagerState;
        this.density = density;
        this.focusOwner = focusOwner;
        this.focused = focused;
        this.callbackState = callbackState;
        this.onClear = onClear;
    }

    @Override
    public final Object emit(Object object, V4.d_2 continuation) {
        int page = ((Number) object).intValue();
        q0.T_2 focused = this.focused;
        // Any page above 0 sets focused to true. The callback runs only when the page equals
        // pagerState.b(density).
        if (page > 0) {
            int zeroIndex = ControllerScreenKt.ZERO_INDEX;
            focused.setValue(Boolean.TRUE);
            if (page == this.pagerState.b(this.density)) {
                this.callbackState.h(page);
            }
        } else {
            int zeroIndex = ControllerScreenKt.ZERO_INDEX;
            if ((Boolean) focused.getValue()) {
                H0.h_2.a(focusOwner);
                ((e5.a_2) onClear.getValue()).invoke();
            }
        }
        return R4.A_2.a;
    }
}
