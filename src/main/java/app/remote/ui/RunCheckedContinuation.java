/*
 * Resume state for RemoteHelpers2.runChecked. invokeSuspend keeps the received value in result,
 * sets the top bit of label, and calls runChecked on the captured helper with three nulls and this
 * object.
 */
package app.remote.ui;

public final class RunCheckedContinuation extends X4.c_2 {
    public e5.a_2 action;
    public X4.i_2 block;
    public Object result;
    public int label;
    public final RemoteHelpers2 helper;

    public RunCheckedContinuation(RemoteHelpers2 helper, X4.c_2 completion) {
        super(completion);
        this.helper = helper;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.helper.runChecked(null, null, null, this);
    }
}
