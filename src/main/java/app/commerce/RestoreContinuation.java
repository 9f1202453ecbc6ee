/*
 * Resume state for CheckoutProcess.restore, with slots for a saved process, two
 * MobilePurchasePresentation values and a ControllerCallback. invokeSuspend stores the delivered
 * value and re-enters restore with two nulls and this object.
 */
package app.commerce;

import app.remote.ui.ControllerCallback;
import X4.c_2;

public final class RestoreContinuation extends c_2 {
    public CheckoutProcess savedProcess;
    public MobilePurchasePresentation presentation;
    public ControllerCallback callback;
    public MobilePurchasePresentation updatedPresentation;
    public Object result;
    public int label;
    public final CheckoutProcess process;

    public RestoreContinuation(CheckoutProcess checkoutProcess, c_2 completion) {
        super(completion);
        this.process = checkoutProcess;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // The sign bit marks the call as a resumption.
        label |= Integer.MIN_VALUE;
        return process.restore(null, null, this);
    }
}
