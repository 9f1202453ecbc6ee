/*
 * Sends a composition call to one of two IdleState functions for the stored ViewportState, chosen
 * by kind.
 */
package app.ui;

public final class DelegatingContent implements e5.e_2 {
    public final int kind;
    public final ViewportState controller;

    /**
     * The second int is not stored; only the third one selects the branch.
     */
    public DelegatingContent(ViewportState viewportState, int i, int i2) {
        this.kind = i2;
        this.controller = viewportState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        q0.o_2 composer = (q0.o_2) obj;
        ((Integer) obj2).getClass();
        // Kind 0 draws ViewportContent; any other value draws ViewportOverlay.
        switch (i) {
            case 0:
                IdleState.ViewportContent(this.controller, composer, q0.d_2.e0(1));
                break;
            default:
                IdleState.ViewportOverlay(this.controller, composer, q0.d_2.e0(1));
                break;
        }
        return R4.A_2.a;
    }
}
