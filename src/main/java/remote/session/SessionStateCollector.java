/*
 * Two-argument callback taking a ConnectStage and a ConnectionFailureState. On STARTED it stores
 * the stage in stateRef, and then for every status it posts an elapsed event through
 * RemoteSession.postElapsedEvent, using the start time and deadline captured at construction.
 */
package remote.session;

import app.session.ConnectionFailureState;
import app.session.ConnectStage;

import java.util.concurrent.atomic.AtomicReference;

public final class SessionStateCollector implements kotlin.jvm.functions.Function2 {

    public final AtomicReference stateRef;

    public final RemoteSession owner;

    public final long startedAt;

    public final Long deadline;

    public SessionStateCollector(AtomicReference stateRef, RemoteSession owner, long startedAt, Long deadline) {
        this.stateRef = stateRef;
        this.owner = owner;
        this.startedAt = startedAt;
        this.deadline = deadline;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        ConnectStage phase = (ConnectStage) p0;
        ConnectionFailureState status = (ConnectionFailureState) p1;
        // Only STARTED overwrites stateRef, so it keeps the most recently started stage while
        // other statuses arrive.
        if (status == ConnectionFailureState.STARTED) {
            this.stateRef.set(phase);
        }
        // Runs for every status, including STARTED, after stateRef has been updated.
        RemoteSession.postElapsedEvent(this.owner, this.startedAt, this.deadline, phase, status);
        return kotlin.Unit.INSTANCE;
    }

}
