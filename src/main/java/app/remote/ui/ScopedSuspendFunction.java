package app.remote.ui;

import app.session.MediaSessionView;
import app.session.ReceiverPerfVerdict;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.CoroutineScope;

/**
 * One class serves four three-argument suspend lambdas, chosen by kind. Kinds 0 to 2 have their
 * own branch, and any other kind takes the fourth.
 */
public final class ScopedSuspendFunction extends SuspendLambda implements Function3 {
    public final int kind;

    /**
     * flag is passed to SuspendLambda as the arity. Every instance built in invoke passes 3,
     * matching Function3.
     */
    public ScopedSuspendFunction(int flag, int kind, Continuation continuation) {
        super(flag, continuation);
        this.kind = kind;
    }

    /**
     * Each call builds a fresh instance with the same kind and the caller's continuation, then
     * runs it once. It returns Unit whatever invokeSuspend returns.
     */
    @Override public final Object invoke(Object receiver, Object value, Object continuationArg) {
        switch (kind) {
            case 0: {
                // The casts throw if receiver or value do not match the kind. Here they must be a
                // ReceiverPerfVerdict and a MediaSessionView.
                ReceiverPerfVerdict verdict = (ReceiverPerfVerdict) receiver;
                MediaSessionView view = (MediaSessionView) value;
                Continuation continuation = (Continuation) continuationArg;
                ScopedSuspendFunction scoped = new ScopedSuspendFunction(3, 0, continuation);
                Unit unit = Unit.INSTANCE;
                scoped.invokeSuspend(unit);
                return unit;
            }
            case 1: {
                CoroutineScope scope = (CoroutineScope) receiver;
                // value must be an I0.c_2, and its field a is read as a long.
                long offset = ((I0.c_2) value).a;
                Continuation continuation = (Continuation) continuationArg;
                ScopedSuspendFunction scoped = new ScopedSuspendFunction(3, 1, continuation);
                Unit unit = Unit.INSTANCE;
                scoped.invokeSuspend(unit);
                return unit;
            }
            case 2: {
                CoroutineScope scope = (CoroutineScope) receiver;
                ((Number) value).floatValue();
                Continuation continuation = (Continuation) continuationArg;
                ScopedSuspendFunction scoped = new ScopedSuspendFunction(3, 2, continuation);
                Unit unit = Unit.INSTANCE;
                scoped.invokeSuspend(unit);
                return unit;
            }
            default: {
                Z.N_2 event = (Z.N_2) receiver;
                long offset = ((I0.c_2) value).a;
                Continuation continuation = (Continuation) continuationArg;
                ScopedSuspendFunction scoped = new ScopedSuspendFunction(3, 3, continuation);
                Unit unit = Unit.INSTANCE;
                scoped.invokeSuspend(unit);
                return unit;
            }
        }
    }

    /**
     * All four kinds hand result to C.e_2.o0 and then return Unit. No branch returns
     * COROUTINE_SUSPENDED.
     */
    @Override public final Object invokeSuspend(Object result) {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(result);
                return unit;
            }
            case 1: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(result);
                return unit;
            }
            case 2: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(result);
                return unit;
            }
            default: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(result);
                return unit;
            }
        }
    }
}
