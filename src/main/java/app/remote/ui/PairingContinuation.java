/*
 * Keeps the resume result and four saved values for AttachmentUiKt.connectToHost; on resume it
 * sets the top bit of label and calls connectToHost again with five nulls and itself as the last
 * argument.
 */
package app.remote.ui;

import com.obdavan.remote.controller.trust.PairedHost;

public final class PairingContinuation extends X4.c_2 {
    public Object L$0;
    public String L$1;
    public e5.a_2 L$2;
    public PairedHost L$3;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return AttachmentUiKt.connectToHost(null, null, null, null, null, this);
    }

    public PairingContinuation(V4.d_2 continuation) {
        super(continuation);
    }
}
