package app.remote.ui;

import app.privacy.PrivacyAcknowledgementStore;
import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

// Checks whether reminders can still be delivered for this session.
public final class SessionValidityCheck extends SuspendLambda implements Function1 {
    public final ControllerViewModel controller;
    public final ActiveHost snapshot;
    public final long sessionId;

    public SessionValidityCheck(ControllerViewModel controller, ActiveHost snapshot, long sessionId, Continuation completion) {
        super(1, completion);
        this.controller = controller;
        this.snapshot = snapshot;
        this.sessionId = sessionId;
    }

    @Override
    public final Continuation create(Continuation completion) {
        ActiveHost snapshot = this.snapshot;
        long sessionId = this.sessionId;
        return new SessionValidityCheck(this.controller, snapshot, sessionId, completion);
    }

    @Override
    public final Object invoke(Object o) {
        // Each call runs a fresh copy with the same captured snapshot and sessionId.
        return ((SessionValidityCheck) create((Continuation) o)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object o) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(o);
        boolean valid;
        // Every condition must hold. A lastXTime different from sessionId makes a stale check
        // return false. Evaluation stops at the first false, so the receipt store is only created
        // when the earlier checks pass.
        if (controller.captureActive && controller.matchesKey(snapshot) && controller.lastXTime == sessionId && !((ControllerUiState) controller.uiState.getValue()).accountBusy && ((ControllerUiState) controller.uiState.getValue()).reminderPreferences.getReceiveReminders() && new PrivacyAcknowledgementStore(controller.getContext()).hasValidReceipt() && controller.notifier.authorizationAvailable()) {
            valid = true;
        } else {
            valid = false;
        }
        return valid;
    }
}
