/*
 * Stores the resume result, sets the top bit of label while keeping the lower bits, and calls
 * awaitTransferDone on this$0 with false, false and itself. L$0 and L$1 are fields for a view
 * model and a TransferState.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class ModelStartContinuation extends X4.c_2 {
    public ControllerViewModel L$0;
    public TransferState L$1;
    public Object result;
    public int label;
    public final ControllerViewModel this$0;

    public ModelStartContinuation(ControllerViewModel controllerViewModel, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = controllerViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this$0.awaitTransferDone(false, false, this);
    }
}
