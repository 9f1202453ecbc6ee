/*
 * Continuation object for ControllerStepRunner.run. It keeps the owner to re-enter and a public
 * runner slot.
 */
package app.remote.ui;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WrapperContinuation extends ContinuationImpl {

    public final ControllerStepRunner owner;
    public int state;
    public ControllerStepRunner runner;
    public Object result;

    public WrapperContinuation(ControllerStepRunner owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit of state is set, so the label in the lower bits is kept before run is
        // called again with this object.
        this.state |= Integer.MIN_VALUE;
        ControllerStepRunner owner = this.owner;
        return owner.run(this);
    }
}
