package app.remote.ui;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

// Suspend lambda that returns its captured text.
public final class StringSuspendLambda extends SuspendLambda implements Function1 {
    /**
     * kind only selects a branch. All branches act the same, so it matters only as the value
     * copied by create.
     */
    public final int kind;
    public final String text;

    public StringSuspendLambda(String text, Continuation completion, int kind) {
        super(1, completion);
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final Continuation create(Continuation completion) {
        switch (kind) {
            case 0: return new StringSuspendLambda(text, completion, 0);
            case 1: return new StringSuspendLambda(text, completion, 1);
            case 2: return new StringSuspendLambda(text, completion, 2);
            case 3: return new StringSuspendLambda(text, completion, 3);
            case 4: return new StringSuspendLambda(text, completion, 4);
            case 5: return new StringSuspendLambda(text, completion, 5);
            case 6: return new StringSuspendLambda(text, completion, 6);
            default: return new StringSuspendLambda(text, completion, 7);
        }
    }

    @Override
    public final Object invoke(Object o) {
        int kind = this.kind;
        Continuation completion = (Continuation) o;
        switch (kind) {
            case 0: return ((StringSuspendLambda) create(completion)).invokeSuspend(Unit.INSTANCE);
            case 1: return ((StringSuspendLambda) create(completion)).invokeSuspend(Unit.INSTANCE);
            case 2: return ((StringSuspendLambda) create(completion)).invokeSuspend(Unit.INSTANCE);
            case 3: return ((StringSuspendLambda) create(completion)).invokeSuspend(Unit.INSTANCE);
            case 4: return ((StringSuspendLambda) create(completion)).invokeSuspend(Unit.INSTANCE);
            case 5: return ((StringSuspendLambda) create(completion)).invokeSuspend(Unit.INSTANCE);
            case 6: return ((StringSuspendLambda) create(completion)).invokeSuspend(Unit.INSTANCE);
            default: return ((StringSuspendLambda) create(completion)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object o) {
        int kind = this.kind;
        String text = this.text;
        switch (kind) {
            case 0: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                // Unit passed from invoke is not a failure, so normal calls reach the return.
                ResultKt.throwOnFailure(o);
                return text;
            }
            case 1: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(o);
                return text;
            }
            case 2: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(o);
                return text;
            }
            case 3: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(o);
                return text;
            }
            case 4: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(o);
                return text;
            }
            case 5: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(o);
                return text;
            }
            case 6: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(o);
                return text;
            }
            default: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(o);
                return text;
            }
        }
    }
}
