package app.remote.ui;

import androidx.window.layout.WindowLayoutInfo;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

import app.session.KernelRtcState;
import app.session.MaxOperator;
import app.session.SessionController;
import app.session.SessionPhase;
import app.session.SessionQualityTrace;
import com.obdavan.remote.controller.MainActivity;

/**
 * The target type depends on kind: 0 is MainActivity and 2 is SessionQualityTrace. A mismatch
 * throws ClassCastException on the first emit.
 */
public final class EventEmitter implements FlowCollector {
    public final int kind;
    public final Object target;

    public EventEmitter(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * This constructor always builds the kind 2 emitter with the trace as its target.
     */
    public EventEmitter(SessionQualityTrace sessionQualityTrace, SessionController sessionController) {
        this.kind = 2;
        this.target = sessionQualityTrace;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        switch (this.kind) {
            case 0:
                ((MainActivity) this.target).layoutInfo.update((WindowLayoutInfo) obj);
                return Unit.INSTANCE;
            case 2:
                KernelRtcState kernelRtcState = (KernelRtcState) obj;
                SessionQualityTrace sessionQualityTrace = (SessionQualityTrace) this.target;
                // A null phase is ignored. Otherwise the ordinal is merged into attempts
                // atomically, so concurrent emissions do not lose updates.
                SessionPhase classifyPhase = SessionController.classifyPhase(kernelRtcState, sessionQualityTrace.generation);
                if (classifyPhase != null) {
                    sessionQualityTrace.attempts.accumulateAndGet(classifyPhase.ordinal(), new MaxOperator());
                }
                return Unit.INSTANCE;
            default:
                // The other kinds were library collectors (DataStore, motion duration scale, text
                // input); their owners use the libraries' own classes.
                return Unit.INSTANCE;
        }
    }
}
