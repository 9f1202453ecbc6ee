/*
 * Two-argument suspend lambda that checks whether a KernelRtcState still matches a given Permit's
 * transport. Each invoke builds a fresh instance through create, stores the incoming state on it
 * and runs invokeSuspend. That method throws IllegalStateException when the state carries an
 * error. Otherwise it returns true only if the generation matches the permit binding and both the
 * transport and the control channel are up. The phase changes nothing but the message text of that
 * exception.
 */
package app.remote.ui;

import app.core.CoroutineUtils;
import app.session.KernelRtcState;
import app.session.Permit;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class TransportCheckCoroutine extends SuspendLambda implements Function2 {

    /**
     * 0, 1 and 2 select the power, preview and terminal message; create maps any other value to 2.
     */
    public final int phase;
    public final Permit transport;
    public Object state;

    public TransportCheckCoroutine(Permit transport, Continuation completion, int phase) {
        super(2, completion);
        this.phase = phase;
        this.transport = transport;
    }

    @Override
    public final Continuation create(Object state, Continuation completion) {
        switch (this.phase) {
            case 0:
                {
                    // A new instance per call keeps the stored state off this object, so repeated
                    // invocations of one lambda do not share that field.
                    TransportCheckCoroutine copy = new TransportCheckCoroutine(this.transport, completion, 0);
                    copy.state = state;
                    return copy;
                }
            case 1:
                {
                    TransportCheckCoroutine copy = new TransportCheckCoroutine(this.transport, completion, 1);
                    copy.state = state;
                    return copy;
                }
            default:
                {
                    TransportCheckCoroutine copy = new TransportCheckCoroutine(this.transport, completion, 2);
                    copy.state = state;
                    return copy;
                }
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        KernelRtcState rtc = (KernelRtcState) p1;
        Continuation completion = (Continuation) p2;
        switch (this.phase) {
            case 0:
                // The three branches do the same thing: Unit starts the fresh copy, whose
                // invokeSuspend returns a boxed Boolean or throws.
                return ((TransportCheckCoroutine) create(rtc, completion)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((TransportCheckCoroutine) create(rtc, completion)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((TransportCheckCoroutine) create(rtc, completion)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int currentPhase = this.phase;
        boolean defaultResult = false;
        Permit transport = this.transport;
        switch (currentPhase) {
            case 0:
                {
                    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                    CoroutineUtils.throwOnFailure(result);
                    KernelRtcState rtc = (KernelRtcState) this.state;
                    // An error takes precedence and throws even when the generation and connection
                    // flags would have passed.
                    if (rtc.error != null) {
                        throw new IllegalStateException("power-transport-failed");
                    }
                    // All three conditions must hold. Generation 4 against binding 4 with both
                    // flags true gives true, while generation 3 against 4 gives false even with
                    // both flags true.
                    return rtc.generation == transport.binding.generation && rtc.transportConnected && rtc.controlOpen ? true : defaultResult;
                }
            case 1:
                {
                    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                    CoroutineUtils.throwOnFailure(result);
                    KernelRtcState rtc = (KernelRtcState) this.state;
                    if (rtc.error != null) {
                        throw new IllegalStateException("preview-transport-failed");
                    }
                    return rtc.generation == transport.binding.generation && rtc.transportConnected && rtc.controlOpen ? true : defaultResult;
                }
            default:
                {
                    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                    CoroutineUtils.throwOnFailure(result);
                    KernelRtcState rtc = (KernelRtcState) this.state;
                    if (rtc.error != null) {
                        throw new IllegalStateException("terminal-transport-failed");
                    }
                    return rtc.generation == transport.binding.generation && rtc.transportConnected && rtc.controlOpen ? true : defaultResult;
                }
        }
    }
}
