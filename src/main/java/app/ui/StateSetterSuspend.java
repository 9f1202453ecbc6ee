/*
 * A suspendable block that sets the StateHolder's flag to Boolean.TRUE when run, whatever its
 * kind. create builds a fresh copy bound to the given continuation. invoke then runs that copy's
 * invokeSuspend with R4.A_2.a, so each invocation works on its own instance.
 */
package app.ui;

import app.state.StateHolder;

public final class StateSetterSuspend extends X4.i_2 implements e5.e_2 {
    public final int kind;
    public final StateHolder state;

    public StateSetterSuspend(StateHolder stateHolder, V4.d_2 continuation, int i) {
        super(2, continuation);
        this.kind = i;
        this.state = stateHolder;
    }

    @Override
    public final V4.d_2 create(Object obj, V4.d_2 continuation) {
        switch (this.kind) {
            case 0:
                return new StateSetterSuspend(this.state, continuation, 0);
            default:
                return new StateSetterSuspend(this.state, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // The first argument must be a p5.v_2 and the second a V4.d_2; otherwise the casts
                // throw.
                return ((StateSetterSuspend) create((p5.v_2) obj, (V4.d_2) obj2)).invokeSuspend(R4.A_2.a);
            default:
                return ((StateSetterSuspend) create((p5.v_2) obj, (V4.d_2) obj2)).invokeSuspend(R4.A_2.a);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        W4.a_2 coroutineSingletons = W4.a_2.COROUTINE_SUSPENDED;
        R4.A_2 unit = R4.A_2.a;
        StateHolder stateHolder = this.state;
        // Both kinds do the same work, so kind only decides which kind the copies made by create
        // carry.
        switch (this.kind) {
            case 0:
                C.e_2.o0(obj);
                stateHolder.flag.setValue(Boolean.TRUE);
                return unit;
            default:
                C.e_2.o0(obj);
                stateHolder.flag.setValue(Boolean.TRUE);
                return unit;
        }
    }
}
