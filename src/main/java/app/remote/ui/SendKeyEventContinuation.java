/*
 * Continuation frame for ControllerViewModel.sendKeyEvent. It holds the owner, the latest result
 * and a label, and re-enters sendKeyEvent with itself on each resumption so key sending continues
 * from its suspension point.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SendKeyEventContinuation extends ContinuationImpl {
    public ControllerViewModel savedModel;
    public KeyCommand savedCommand;
    public String savedText;
    public Object savedFirst;
    public Object result;
    /**
     * Suspend state-machine position, flagged with the sign bit on every resumption.
     */
    public int label;
    public final ControllerViewModel owner;

    public SendKeyEventContinuation(ControllerViewModel controllerViewModel, ContinuationImpl continuation) {
        super(continuation);
        this.owner = controllerViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit tells the suspend function that it is being resumed
        this.label |= Integer.MIN_VALUE;
        return ControllerViewModel.sendKeyEvent(this.owner, null, this);
    }
}
