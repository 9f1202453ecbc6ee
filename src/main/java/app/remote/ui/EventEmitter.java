package app.remote.ui;

import androidx.window.layout.WindowLayoutInfo;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.flow.FlowCollector;
import android.os.Build;
import android.view.View;

import app.session.KernelRtcState;
import app.session.PhaseMerger;
import app.session.SessionController;
import app.session.SessionPhase;
import app.session.SessionQualityTrace;
import com.obdavan.remote.controller.MainActivity;

/**
 * The target type depends on kind: 0 is MainActivity, 1 is W1.v_2, 2 is SessionQualityTrace, 3 is
 * b1.w0_2, and any other value is j0.o_2. A mismatch throws ClassCastException on the first emit.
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
            case 1:
                W1.v_2 store = (W1.v_2) this.target;
                // The store's f is called only when h.B() is not an F_2. A suspension marker is
                // returned as-is, so the collector resumes later instead of finishing here.
                if (!(store.h.B() instanceof W1.F_2)) {
                    Object result = W1.v_2.f(store, true, continuation);
                    if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
                        return result;
                    }
                }
                return Unit.INSTANCE;
            case 2:
                KernelRtcState kernelRtcState = (KernelRtcState) obj;
                SessionQualityTrace sessionQualityTrace = (SessionQualityTrace) this.target;
                // A null phase is ignored. Otherwise the ordinal is merged into attempts
                // atomically, so concurrent emissions do not lose updates.
                SessionPhase classifyPhase = SessionController.classifyPhase(kernelRtcState, sessionQualityTrace.generation);
                if (classifyPhase != null) {
                    sessionQualityTrace.attempts.accumulateAndGet(classifyPhase.ordinal(), new PhaseMerger());
                }
                return Unit.INSTANCE;
            case 3:
                float floatValue = ((Number) obj).floatValue();
                ((b1.w0_2) this.target).a.h(floatValue);
                return Unit.INSTANCE;
            default:
                j0.o_2 session = (j0.o_2) this.target;
                // This runs only on API 34 and above. On older devices the emission does nothing.
                if (Build.VERSION.SDK_INT >= 34) {
                    j0.f.a.a(session.k(), (View) session.c);
                }
                return Unit.INSTANCE;
        }
    }
}
