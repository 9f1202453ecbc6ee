/*
 * Holds the resume result and eight saved slots for ControllerViewModel.processRequest. On resume
 * it stores the result, sets the top bit of label while keeping the lower bits, and calls
 * processRequest on this$0 with a null first argument and itself.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;

public final class ViewModelContinuation extends X4.c_2 {
    public ControllerViewModel L$0;
    public String L$1;
    public Object L$2;
    public Object L$3;
    public String L$4;
    public String L$5;
    public Object L$6;
    public Object L$7;
    public Object result;
    public int label;
    public final ControllerViewModel this$0;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this$0.processRequest(null, this);
    }

    public ViewModelContinuation(ControllerViewModel controllerViewModel, X4.c_2 continuation) {
        super(continuation);
        this.this$0 = controllerViewModel;
    }
}
