/*
 * Continuation frame for ControllerViewModel.refreshInputMethodStatus. It keeps the owner, the
 * latest result and a label, and re-enters that function with itself whenever it is resumed.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RefreshInputMethodStatusContinuation extends ContinuationImpl {
    public ControllerViewModel savedModel;
    public Object result;
    public int label;
    public final ControllerViewModel owner;

    public RefreshInputMethodStatusContinuation(ControllerViewModel controllerViewModel, ContinuationImpl continuation) {
        super(continuation);
        this.owner = controllerViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit tells the suspend function that it is being resumed
        this.label |= Integer.MIN_VALUE;
        // The value from the re-entered call is passed straight back to the resuming coroutine
        // machinery.
        return ControllerViewModel.refreshInputMethodStatus(this.owner, this);
    }
}
