/*
 * Continuation frame for KernelSupport.addSignature that keeps the json and name values across
 * suspension. On resume it stores the result, sets the sign bit of state and calls addSignature
 * with nulls and itself.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SignatureSuspendState extends ContinuationImpl {
    public D5.z_2 json;
    public String name;
    public Object result;
    public int state;
    public final KernelSupport owner;

    public SignatureSuspendState(KernelSupport owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return owner.addSignature(null, null, this);
    }
}
