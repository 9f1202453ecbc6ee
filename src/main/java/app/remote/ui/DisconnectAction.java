package app.remote.ui;

import androidx.compose.runtime.MutableState;
import app.power.PreparePowerController;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Cancels any active prepare session and clears the shown message. Kind 1 also reverts the
 * confirmation first.
 */
public final class DisconnectAction implements Function0 {
    public final int kind;
    public final PreparePowerController session;
    public final MutableState state;

    public DisconnectAction(PreparePowerController session, MutableState state, int kind) {
        this.kind = kind;
        this.session = session;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.session.cancelIfActive();
                state.setValue(null);
                break;
            case 1:
                PreparePowerController session = this.session;
                // Revert runs before cancelIfActive; keep this order when changing it.
                session.revertConfirm();
                session.cancelIfActive();
                state.setValue(null);
                break;
            default:
                this.session.cancelIfActive();
                state.setValue(null);
                break;
        }
        return Unit.INSTANCE;
    }
}
