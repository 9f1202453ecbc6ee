/*
 * Suspend function object with five behaviours selected by kind; invoke builds a fresh copy bound
 * to the given continuation and runs its body at once with Unit. Kinds 0 and 1 produce an empty
 * string, kinds 2 and 3 produce Unit, and kind 4 ends by throwing IllegalStateException. Each body
 * first passes its incoming value to C.e_2.o0 and never returns COROUTINE_SUSPENDED.
 */
package app.remote.ui;

import R4.Unit;
import W4.CoroutineSingletons;

public final class SuspendLambda extends X4.i_2 implements e5.Function1 {
    public final int kind;

    public SuspendLambda(int i, int i2, V4.Continuation continuation) {
        super(i, continuation);
        this.kind = i2;
    }

    @Override
    public final V4.Continuation create(V4.Continuation continuation) {
        // Any kind outside 0 to 3 maps to 4, so an instance with kind 7 yields a kind 4 copy; both
        // land in the default branches, so behaviour matches.
        switch (this.kind) {
            case 0:
                return new SuspendLambda(1, 0, continuation);
            case 1:
                return new SuspendLambda(1, 1, continuation);
            case 2:
                return new SuspendLambda(1, 2, continuation);
            case 3:
                return new SuspendLambda(1, 3, continuation);
            default:
                return new SuspendLambda(1, 4, continuation);
        }
    }

    @Override
    public final Object invoke(Object obj) {
        // obj must be a V4.Continuation or the cast throws ClassCastException; the constants
        // returned below equal what the fresh copy's invokeSuspend returns for the same kind.
        V4.Continuation continuation = (V4.Continuation) obj;
        switch (this.kind) {
            case 0:
                ((SuspendLambda) create(continuation))
                        .invokeSuspend(Unit.INSTANCE);
                return "";
            case 1:
                ((SuspendLambda) create(continuation))
                        .invokeSuspend(Unit.INSTANCE);
                return "";
            case 2:
                SuspendLambda suspendLambda =
                        (SuspendLambda) create(continuation);
                Unit unit = Unit.INSTANCE;
                suspendLambda.invokeSuspend(unit);
                return unit;
            case 3:
                SuspendLambda suspendLambda2 =
                        (SuspendLambda) create(continuation);
                Unit unit2 = Unit.INSTANCE;
                suspendLambda2.invokeSuspend(unit2);
                return unit2;
            // invokeSuspend on a kind 4 copy throws IllegalStateException, or whatever C.e_2.o0
            // throws first, so this branch never returns normally.
            default:
                ((SuspendLambda) create(continuation))
                        .invokeSuspend(Unit.INSTANCE);
                throw null;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                CoroutineSingletons suspended =
                        CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(obj);
                return "";
            case 1:
                CoroutineSingletons suspended2 =
                        CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(obj);
                return "";
            case 2:
                CoroutineSingletons suspended3 =
                        CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(obj);
                return unit;
            case 3:
                CoroutineSingletons suspended4 =
                        CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(obj);
                return unit;
            default:
                CoroutineSingletons suspended5 =
                        CoroutineSingletons.COROUTINE_SUSPENDED;
                C.e_2.o0(obj);
                // Kind 4 has no normal result; the exception carries a fixed message.
                throw new IllegalStateException(
                        "\u516c\u7f51\u8f93\u5165\u6cd5\u72b6\u6001\u4e0d\u80fd\u56de\u9000\u5230 LAN");
        }
    }
}
