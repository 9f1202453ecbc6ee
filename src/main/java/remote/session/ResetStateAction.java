/*
 * Built with the controller and handle current at creation time; invoke compares them by reference
 * with the session's current ones, so a run after either has changed does nothing. kind picks a
 * branch, and both branches run the same check and update.
 */
package remote.session;

import app.session.Permit;
import app.session.SessionController;

// Clears the media state when the session still runs the expected controller and handle.
public final class ResetStateAction implements kotlin.jvm.functions.Function0 {

    public final int kind;

    public final RemoteSession session;

    public final SessionController expectedSession;

    public final Permit expectedState;

    public ResetStateAction(RemoteSession session, SessionController expectedSession, Permit expectedState, int kind) {
        this.kind = kind;
        this.session = session;
        this.expectedSession = expectedSession;
        this.expectedState = expectedState;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                RemoteSession session = this.session;
                SessionController expected = this.expectedSession;
                // Reference equality: a different but equal controller or handle counts as a
                // mismatch.
                if (session.getSession() == expected && expected.getActiveHandle() == this.expectedState) {
                    kotlinx.coroutines.flow.MutableStateFlow mediaState = session.getMediaState();
                    // Replaces the whole flow value with a copy that drops only the applied
                    // profile.
                    mediaState.setValue(((RemoteMediaState) mediaState.getValue()).withoutAppliedProfile());
                }
                // Unit is returned whether or not the state was changed.
                return kotlin.Unit.INSTANCE;
            }
            default: {
                RemoteSession session = this.session;
                SessionController expected = this.expectedSession;
                if (session.getSession() == expected && expected.getActiveHandle() == this.expectedState) {
                    kotlinx.coroutines.flow.MutableStateFlow mediaState = session.getMediaState();
                    mediaState.setValue(((RemoteMediaState) mediaState.getValue()).withoutAppliedProfile());
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }

}
