/*
 * Holds saved values and the result for AttachmentUiKt.runSuspendAction; on resume it stores the
 * result, sets the top bit of label while keeping the lower bits, and calls that method again with
 * null arguments and itself.
 */
package app.remote.ui;

import app.controller.actions.ControllerLambda;

public final class ConnectionContinuation extends X4.c_2 {
    public R4.e_2 L$0;
    public ControllerLambda L$1;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return AttachmentUiKt.runSuspendAction(null, null, null, this);
    }

    public ConnectionContinuation(V4.d_2 continuation) {
        super(continuation);
    }
}
