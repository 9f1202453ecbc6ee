/*
 * Continuation frame for ControllerViewModel.reconcileDeviceAccount. It records the owning view
 * model, the last resumption result and a label. On each resumption it re-enters that function
 * with itself so the call can continue from where it suspended.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ReconcileDeviceAccountContinuation extends ContinuationImpl {
    public ControllerViewModel savedModel;
    public Object savedFirst;
    public Object savedSecond;
    public Object savedThird;
    public Object savedFourth;
    public Object result;
    /**
     * Suspend state-machine position; its sign bit is set on every resumption before re-entry.
     */
    public int label;
    public final ControllerViewModel owner;

    public ReconcileDeviceAccountContinuation(ControllerViewModel controllerViewModel, ContinuationImpl continuation) {
        super(continuation);
        this.owner = controllerViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit tells the suspend function that it is being resumed
        this.label |= Integer.MIN_VALUE;
        return ControllerViewModel.reconcileDeviceAccount(this.owner, this);
    }
}
