/*
 * Replays a RemoteScreensKt.AuthorizeActions call with the stored model and two callbacks each
 * time it is invoked with a composer and an Integer.
 */
package app.ui;

import R4.Unit;
import app.remote.ui.RemotePowerUiState;

public final class PairActionInvoker implements e5.Function2 {
    public final int mode;
    public final RemotePowerUiState model;
    public final e5.Function0 onPrimary;
    public final e5.Function0 onSecondary;

    /**
     * The fourth argument is accepted but not stored.
     */
    public PairActionInvoker(RemotePowerUiState model, e5.Function0 onPrimary, e5.Function0 onSecondary,
                              int unused, int mode) {
        this.mode = mode;
        this.model = model;
        this.onPrimary = onPrimary;
        this.onSecondary = onSecondary;
    }

    @Override
    public final Object invoke(Object a, Object b) {
        int mode = this.mode;
        q0.Composer composer = (q0.Composer) a;
        ((Integer) b).intValue();
        // Both branches make the same call, with flags fixed at 1 before updateChangedFlags, so
        // the mode value does not change the call.
        switch (mode) {
            case 0:
                RemoteScreensKt.AuthorizeActions(this.model, this.onPrimary, onSecondary, composer, q0.d_2.updateChangedFlags(1));
                break;
            default:
                RemoteScreensKt.AuthorizeActions(this.model, this.onPrimary, onSecondary, composer, q0.d_2.updateChangedFlags(1));
                break;
        }
        return Unit.INSTANCE;
    }
}
