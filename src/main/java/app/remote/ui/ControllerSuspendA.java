/*
 * Continuation object for the suspending ControllerViewModel.ensureReminderSession call. It keeps
 * the view model it resumes into, plus public mutable slots for values held across a suspension.
 */
package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ControllerSuspendA extends ContinuationImpl {

    public final ControllerViewModel model;
    public int labelState;
    public ControllerViewModel viewModel;
    public Object value;
    public ActiveHost pendingCall;

    public ControllerSuspendA(ControllerViewModel model, ContinuationImpl completion) {
        super(completion);
        this.model = model;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        // OR-ing in Integer.MIN_VALUE sets just the sign bit, so a saved label such as 1 becomes
        // 0x80000001 with its lower bits kept.
        this.labelState |= Integer.MIN_VALUE;
        ControllerViewModel.Companion companion = ControllerViewModel.Companion;
        ControllerViewModel model = this.model;
        // Re-entry passes null for the first argument and this object as the continuation, and
        // returns whatever that call returns.
        return model.ensureReminderSession(null, this);
    }
}
