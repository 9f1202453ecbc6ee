/*
 * Wraps a call to AppBarComponents.renderPhase with the captured phase and onAction, passing the
 * first invoke argument on as the composer.
 */
package app.remote.ui;

public final class RenderPhaseLambda implements e5.e_2 {
    public final int kind;
    public final RemotePowerUiState phase;
    public final e5.a_2 onAction;

    public RenderPhaseLambda(RemotePowerUiState phase, e5.a_2 onAction, int changedFlags, int kind) {
        this.kind = kind;
        this.phase = phase;
        this.onAction = onAction;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        q0.o_2 composer = (q0.o_2) obj;
        ((Integer) obj2).getClass();
        int changed;
        // Both kinds make the same call with q0.d_2.e0(1), so kind has no effect on the outcome.
        switch (kind) {
            case 0:
                changed = q0.d_2.e0(1);
                AppBarComponents.renderPhase(this.phase, this.onAction, composer, changed);
                break;
            default:
                changed = q0.d_2.e0(1);
                AppBarComponents.renderPhase(this.phase, this.onAction, composer, changed);
                break;
        }

        return R4.A_2.a;
    }
}
