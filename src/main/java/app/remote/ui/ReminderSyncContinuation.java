package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import com.obdavan.remote.controller.reminder.ReminderStoreSnapshot;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation subclass for ensureReminderSession
public final class ReminderSyncContinuation extends ContinuationImpl {
    public final ControllerViewModel model;
    public ControllerViewModel controller;
    public ReminderStoreSnapshot reminderSnapshot;
    public String reminderKey;
    public int label;
    public Object result;
    public long timestamp;

    public ReminderSyncContinuation(ControllerViewModel model, ContinuationImpl completion) {
        super(completion);
        this.model = model;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks this frame as resuming, so ensureReminderSession picks up the saved
        // state instead of starting over.
        label |= 0x80000000;
        ControllerViewModelCompanion companion = ControllerViewModel.Companion;
        // Re-enters with this continuation; the null argument is passed only on resume.
        return model.ensureReminderSession(null, this);
    }
}
