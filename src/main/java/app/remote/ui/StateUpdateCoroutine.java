/*
 * Implements six small suspend blocks, chosen by index, that keep one Compose state in line with
 * another. create builds a fresh copy with the same two states and index. invoke calls create and
 * then invokeSuspend once. invokeSuspend reads stateA and writes or calls stateB, except case 1,
 * which may write stateA back. No branch suspends, so each block finishes within its single
 * invokeSuspend call.
 */
package app.remote.ui;

import androidx.compose.runtime.MutableState;
import app.commerce.Bound;
import app.commerce.CanBind;
import app.common.CoroutineUtils;
import app.terminal.SessionStatus;
import app.terminal.TerminalUiState;
import app.ui.TerminalScreen;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class StateUpdateCoroutine extends SuspendLambda implements Function2 {
    /**
     * index selects both the branch in invokeSuspend and the types expected in the states:
     * ControllerUiState for 0, LoginStep for 1 to 3, and TerminalUiState for 4 and above.
     */
    public final int index;
    public final MutableState stateA;
    public final MutableState stateB;

    public StateUpdateCoroutine(MutableState stateA, MutableState stateB,
            Continuation completion, int index) {
        // Arity 2 matches invoke's scope and continuation parameters.
        super(2, completion);
        this.index = index;
        this.stateA = stateA;
        this.stateB = stateB;
    }

    /**
     * Every branch returns a new instance with the same two states. Any index above 4 becomes 5,
     * which lands in the same default branch.
     */
    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (this.index) {
            case 0: {
                MutableState second = this.stateB;
                return new StateUpdateCoroutine(this.stateA, second, continuation, 0);
            }
            case 1: {
                MutableState second = this.stateB;
                return new StateUpdateCoroutine(this.stateA, second, continuation, 1);
            }
            case 2: {
                MutableState second = this.stateB;
                return new StateUpdateCoroutine(this.stateA, second, continuation, 2);
            }
            case 3: {
                MutableState second = this.stateB;
                return new StateUpdateCoroutine(this.stateA, second, continuation, 3);
            }
            case 4: {
                MutableState second = this.stateB;
                return new StateUpdateCoroutine(this.stateA, second, continuation, 4);
            }
            default: {
                MutableState second = this.stateB;
                return new StateUpdateCoroutine(this.stateA, second, continuation, 5);
            }
        }
    }

    @Override
    public final Object invoke(Object value, Object value2) {
        int i = this.index;
        CoroutineScope scope = (CoroutineScope) value;
        Continuation continuation = (Continuation) value2;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0: {
                StateUpdateCoroutine coroutine = (StateUpdateCoroutine) create(scope, continuation);
                // The result of invokeSuspend is not returned; every branch of it ends with Unit
                // and none suspends.
                coroutine.invokeSuspend(unit);
                return unit;
            }
            case 1: {
                StateUpdateCoroutine coroutine = (StateUpdateCoroutine) create(scope, continuation);
                coroutine.invokeSuspend(unit);
                return unit;
            }
            case 2: {
                StateUpdateCoroutine coroutine = (StateUpdateCoroutine) create(scope, continuation);
                coroutine.invokeSuspend(unit);
                return unit;
            }
            case 3: {
                StateUpdateCoroutine coroutine = (StateUpdateCoroutine) create(scope, continuation);
                coroutine.invokeSuspend(unit);
                return unit;
            }
            case 4: {
                StateUpdateCoroutine coroutine = (StateUpdateCoroutine) create(scope, continuation);
                coroutine.invokeSuspend(unit);
                return unit;
            }
            default: {
                StateUpdateCoroutine coroutine = (StateUpdateCoroutine) create(scope, continuation);
                coroutine.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object p1) {
        int i = this.index;
        Unit unit = Unit.INSTANCE;
        MutableState second = this.stateB;
        MutableState first = this.stateA;
        switch (i) {
            case 0: {
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.throwOnFailure(p1);
                // Case 0 sets stateB to false when the controller has no live session host or its
                // active view is not REMOTE. Otherwise stateB is left as it was, so this branch
                // can only turn the flag off.
                if (((ControllerUiState) first.getValue()).liveSessionHostId == null
                        || ((ControllerUiState) first.getValue()).activeView != ConnectionStep.REMOTE) {
                    second.setValue(Boolean.FALSE);
                }
                return unit;
            }
            case 1: {
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.throwOnFailure(p1);
                g0.d_2 progressConfig = AccountScreenKt.progressConfig;
                // Case 1 moves the login step from REFERRAL back to ACCOUNT when the referral
                // status is neither CanBind nor Bound. On any other step, or with one of those
                // statuses, stateA is left alone.
                if ((LoginStep) first.getValue() == LoginStep.REFERRAL
                        && !(((ReferralUiState) second.getValue()).status instanceof CanBind)
                        && !(((ReferralUiState) second.getValue()).status instanceof Bound)) {
                    first.setValue(LoginStep.ACCOUNT);
                }
                return unit;
            }
            case 2: {
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.throwOnFailure(p1);
                g0.d_2 progressConfig = AccountScreenKt.progressConfig;
                // Cases 2 and 3 clear stateB to null whenever the step is not MEMBERSHIP or not
                // LOGIN_DEVICES respectively, so stateB keeps a value only while stateA is on that
                // step.
                if ((LoginStep) first.getValue() != LoginStep.MEMBERSHIP) {
                    second.setValue(null);
                }
                return unit;
            }
            case 3: {
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.throwOnFailure(p1);
                g0.d_2 progressConfig = AccountScreenKt.progressConfig;
                if ((LoginStep) first.getValue() != LoginStep.LOGIN_DEVICES) {
                    second.setValue(null);
                }
                return unit;
            }
            case 4: {
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.throwOnFailure(p1);
                long[] colors = TerminalScreen.colors;
                // Unlike cases 0 to 3, case 4 always writes stateB: true exactly when the terminal
                // phase is IN_USE and false otherwise.
                second.setValue(((TerminalUiState) first.getValue()).phase == SessionStatus.IN_USE);
                return unit;
            }
            default: {
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                CoroutineUtils.throwOnFailure(p1);
                long[] colors = TerminalScreen.colors;
                // The default case reads stateB as a Function0 and calls it when the phase is
                // CLOSED, so for this index stateB must hold a callback, not a flag.
                if (((TerminalUiState) first.getValue()).phase == SessionStatus.CLOSED) {
                    ((Function0) second.getValue()).invoke();
                }
                return unit;
            }
        }
    }
}
