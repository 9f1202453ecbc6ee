/*
 * Runs one call to b() on a captured H0.p_2 as a coroutine body. invoke asks create for a fresh
 * instance bound to the given continuation, then runs invokeSuspend on it with Unit. Each
 * invocation therefore works on its own copy carrying the same task. In every method, both classId
 * branches behave the same.
 */
package app.ui;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class SuspendingTask extends SuspendLambda implements Function2 {
    public final H0.p_2 $failure;
    public final int classId;

    public SuspendingTask(H0.p_2 task, Continuation completion, int i) {
        // The 2 passed to SuspendLambda matches the two arguments of Function2.
        super(2, completion);
        this.classId = i;
        this.$failure = task;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        switch (this.classId) {
            case 0:
                // Only 0 is kept as is; any other classId becomes 1 in the copy, which behaves
                // identically.
                return new SuspendingTask(this.$failure, completion, 0);
            default:
                return new SuspendingTask(this.$failure, completion, 1);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.classId) {
            case 0:
                // The first argument must be a p5.v_2 and the second a Continuation, or the casts
                // throw ClassCastException.
                return ((SuspendingTask) create((p5.v_2) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((SuspendingTask) create((p5.v_2) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.classId) {
            case 0:
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                // obj goes to C.e_2.o0 before b() runs, so if that call throws, b() is skipped.
                C.e_2.o0(obj);
                this.$failure.b();
                // This path always returns Unit and never COROUTINE_SUSPENDED, so the body
                // finishes without suspending.
                return Unit.INSTANCE;
            default:
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(obj);
                this.$failure.b();
                return Unit.INSTANCE;
        }
    }
}
