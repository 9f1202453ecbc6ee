/*
 * Deferred action that records one session-phase transition. It hands the phase, start and connect
 * times, the new status and the current clock reading to the stage tracker, and stops if no timing
 * event comes back. Otherwise it forwards the event to the owner and may advance the media state's
 * connecting step. When a deadline is present it also maps the transition to an analytics stage
 * and records it at most once per unfinished run.
 */
package remote.session;

import app.remote.ui.ConnectionProgressMessages;

import app.session.ConnectionFailureState;
import app.session.KernelTimingEvent;
import connection.SessionPhase;
import app.session.StageTracker;

import android.os.SystemClock;

public final class ReportStateAction implements kotlin.jvm.functions.Function0 {

    public final RemoteSession owner;

    public final SessionPhase state;

    /**
     * Arguments come in a different order from the fields; a null deadline turns off the analytics
     * step.
     */
    public ReportStateAction(long startedAt, long connectedAt, ConnectionFailureState newState, SessionPhase state, RemoteSession owner, Long deadline) {
        this.owner = owner;
        this.state = state;
        this.startedAt = startedAt;
        this.connectedAt = connectedAt;
        this.newState = newState;
        this.deadline = deadline;
    }

    public final long startedAt;

    public final long connectedAt;

    public final ConnectionFailureState newState;

    public final Long deadline;

    @Override
    public final Object invoke() {
        RemoteSession owner = this.owner;
        SessionPhase state = this.state;
        long startedAt = this.startedAt;
        long connectedAt = this.connectedAt;
        ConnectionFailureState newState = this.newState;
        Long deadline = this.deadline;
        StageTracker stageTracker = owner.stageTracker;
        kotlinx.coroutines.flow.MutableStateFlow mediaState = owner.mediaState;
        // The clock is read when the action runs, not when it was built.
        KernelTimingEvent event = stageTracker.track(state, startedAt, connectedAt, newState, SystemClock.elapsedRealtime());
        // A null event means the tracker produced nothing for this transition, so neither progress
        // nor analytics change.
        if (event == null) {
            return kotlin.Unit.INSTANCE;
        }
        owner.onTimingEvent(event);

        ConnectionFailureState started = ConnectionFailureState.STARTED;
        ConnectionStage stage = null;
        // Only STARTED, READY and OBSERVED can move the progress step.
        if (newState == started || newState == ConnectionFailureState.READY || newState == ConnectionFailureState.OBSERVED) {
            RemoteMediaState value = (RemoteMediaState) mediaState.getValue();
            int initialIndex = ConnectionProgressMessages.initialIndex;
            int connectingStep = value.connectingStep;
            String key = state.key;
            // True for READY and OBSERVED; only "permit" and "transport" depend on it.
            boolean pastStart = newState != started;
            // Progress step reached by this phase; only moves the shown step forward.
            Integer nextStep;
            // Unlisted keys give null and leave the step unchanged; e.g. "transport" at READY
            // gives 3.
            switch (key) {
                case "control-open":
                    nextStep = 3;
                    break;
                case "answer":
                    nextStep = 2;
                    break;
                case "decode":
                    nextStep = 3;
                    break;
                case "intent":
                    nextStep = 0;
                    break;
                case "permit":
                    nextStep = pastStart ? 1 : 0;
                    break;
                case "key":
                    nextStep = 1;
                    break;
                case "turn":
                    nextStep = 1;
                    break;
                case "offer":
                    nextStep = 2;
                    break;
                case "presentation":
                    nextStep = 3;
                    break;
                case "render-callback":
                    nextStep = 3;
                    break;
                case "channel":
                    nextStep = 0;
                    break;
                case "transport":
                    nextStep = pastStart ? 3 : 2;
                    break;
                default:
                    nextStep = null;
                    break;
            }
            // With connectingStep 2 and nextStep 3 the state is replaced; with step 3 already
            // shown nothing changes, so the step never goes back.
            if (nextStep != null && nextStep > connectingStep) {
                // The new state is a copy of the current value that carries nextStep; the other
                // arguments and 32767 are passed to copy as given.
                mediaState.setValue(RemoteMediaState.copy(value, null, null, null, false, false, false, null, false, false, null, 0L, false, null, null, nextStep.intValue(), 32767 /*0x7fff*/));
            }
        }

        if (deadline != null) {
            kotlinx.serialization.json.Json codec = RemoteSessionCodec.codec;
            // Maps the phase to an analytics stage by enum ordinal.
            int ordinal = newState.ordinal();
            // Ordinal 1 maps the phase's own ordinal to a stage; ordinal 2 checks
            // sessionPhaseSwitch and yields only FIRST_DECODED_FRAME, for entry 8; any other
            // ordinal yields no stage.
            if (ordinal != 1) {
                if (ordinal == 2) {
                    switch (RemoteSessionMappings.sessionPhaseSwitch[state.ordinal()]) {
                        case 8:
                            stage = ConnectionStage.FIRST_DECODED_FRAME;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // E.g. a phase with ordinal 4 gives HOST_ANSWER_ARRIVED, while one with ordinal 6
                // gives none.
                switch (state.ordinal()) {
                    case 2:
                        stage = ConnectionStage.SIGNAL_SESSION_CREATED;
                        break;
                    case 3:
                        stage = ConnectionStage.CONTROLLER_OFFER_ICE_READY;
                        break;
                    case 4:
                        stage = ConnectionStage.HOST_ANSWER_ARRIVED;
                        break;
                    case 5:
                        stage = ConnectionStage.ICE_DTLS_CONNECTED;
                        break;
                    case 9:
                        stage = ConnectionStage.TURN_CREDENTIAL_READY;
                        break;
                    case 11:
                        stage = ConnectionStage.KEY_ACCEPTED;
                        break;
                    case 12:
                        stage = ConnectionStage.CONTROL_CHANNEL_OPEN;
                        break;
                    default:
                        break;
                }
            }
            if (stage != null) {
                try {
                    ControllerAnalyticsReporter analytics = owner.analytics;
                    StageStatus status = StageStatus.REACHED;
                    // Holding the analytics lock across the check and the record means two actions
                    // running this block cannot both add the same stage.
                    synchronized (analytics) {
                        ConnectionTrace trace = analytics.currentRun;
                        // Skips when there is no run, the run has finished or the stage is already
                        // present; otherwise the stage is added as REACHED at connectedAt.
                        if (trace != null && !trace.finished && !trace.hasStage(stage)) {
                            analytics.record(trace.withStage(stage, status, connectedAt, null));
                        }
                    }
                } catch (Throwable t) {
                    // Failures go to createFailure rather than propagating, so the timing and progress
                    // updates above still stand.
                    kotlin.ResultKt.createFailure(t);
                }
            }
        }
        // Unit is returned whether or not anything was updated.
        return kotlin.Unit.INSTANCE;
    }

}
