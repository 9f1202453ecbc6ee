/*
 * Resume point for ControllerScreenKt.updateStates: invokeSuspend stores the resumed value, sets
 * the sign bit of label and re-enters updateStates with five nulls and this object; the three
 * state fields and onUpdate are not touched here.
 */
package app.remote.ui;

public final class SequenceContinuation extends X4.c_2 {

    public q0.T_2 firstState;

    public q0.T_2 secondState;

    public q0.T_2 thirdState;

    public e5.Function1 onUpdate;

    public int label;
    public Object result;

    public SequenceContinuation(V4.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return ControllerScreenKt.updateStates(null, null, null, null, null, this);
    }
}
