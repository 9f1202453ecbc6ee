package app.remote.ui;

import kotlin.collections.ArraysKt;

import androidx.compose.runtime.MutableState;
import kotlin.Pair;
import kotlinx.coroutines.flow.MutableStateFlow;
import app.power.PowerRequests;
import app.power.PreparePhase;
import app.power.PreparePowerController;
import app.power.PreparePowerUiState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Click handler that either cancels the prepare session and clears the shown message, or shows the
 * message and starts a check when none is in progress.
 */
public final class ConnectionAttemptAction implements Function0 {
    public final boolean disconnect;
    public final PreparePowerController session;
    public final String message;
    public final MutableState state;

    public ConnectionAttemptAction(boolean disconnect, PreparePowerController session, String message, MutableState state) {
        this.disconnect = disconnect;
        this.session = session;
        this.message = message;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        boolean disconnect = this.disconnect;
        PreparePowerController session = this.session;
        MutableState state = this.state;
        // A disconnect never touches the message argument; it only cancels and clears.
        if (disconnect) {
            session.cancelIfActive();
            state.setValue(null);
        } else {
            state.setValue(this.message);
            MutableStateFlow stateHolder = session.getStateFlow();
            PreparePowerUiState value = (PreparePowerUiState) stateHolder.getValue();
            value.getClass();
            // In any of these five busy phases, only the message is updated, so a repeated click
            // does not start a second check.
            if (!ArraysKt.toSet(new PreparePhase[]{PreparePhase.CHECKING, PreparePhase.CONNECTING, PreparePhase.PREPARING, PreparePhase.SENDING,
                    PreparePhase.QUERYING}).contains(value.getPhase())) {
                Pair request = session.getActiveRequest();
                // With a pending request, the state is reset to UNKNOWN with that request's text
                // instead of starting a new check.
                if (request != null) {
                    String text = (String) request.getSecond();
                    stateHolder.setValue(value.copy(PreparePhase.UNKNOWN, value.getActions(), text, PowerRequests.INSTANCE.getDefaultMessage()));
                } else {
                    session.startCheck();
                }
            }
        }
        return Unit.INSTANCE;
    }
}
