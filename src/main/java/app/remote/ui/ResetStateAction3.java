/*
 * Zero-argument callback that updates one MutableState and then runs a wrapped action, except in
 * one case of kind 7; kind picks the update. Kinds 0 to 2 clear the state to null, 3 and 4 set it
 * to an empty string, and 8, 9 and the default set it to false, each before calling action. Kind 5
 * runs a Function0 stored in the state first. Kind 6 stores the negated boolean result of action.
 * Kind 7 handles back navigation toward HOME.
 */
package app.remote.ui;

import androidx.compose.runtime.MutableState;
import app.navigation.HostScreen;
import app.theme.ProgressConfig;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ResultKt;

public final class ResetStateAction3 implements Function0 {

    /**
     * Values other than 0 to 9, including negatives, reach the default branch, which behaves like
     * kinds 8 and 9.
     */
    public final int kind;
    public final Function0 action;
    public final MutableState state;

    public ResetStateAction3(Function0 action, MutableState state, int kind) {
        this.kind = kind;
        this.action = action;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        int currentKind = this.kind;
        Unit unit = Unit.INSTANCE;
        MutableState state = this.state;
        Function0 action = this.action;
        switch (currentKind) {
            case 0:
                {
                    // The state is changed before action runs, so the action already sees the
                    // cleared value.
                    state.setValue(null);
                    action.invoke();
                    return unit;
                }
            case 1:
                {
                    state.setValue(null);
                    action.invoke();
                    return unit;
                }
            case 2:
                {
                    ProgressConfig config = AccountScreenKt.cardShape;
                    state.setValue(null);
                    action.invoke();
                    return unit;
                }
            case 3:
                {
                    state.setValue("");
                    action.invoke();
                    return unit;
                }
            case 4:
                {
                    state.setValue("");
                    action.invoke();
                    return unit;
                }
            // In this kind the state holds a Function0, which runs before action. A null value
            // throws NullPointerException, and a value of another type throws ClassCastException.
            case 5:
                {
                    ((Function0) state.getValue()).invoke();
                    action.invoke();
                    return unit;
                }
            case 6:
                {
                    Object result;
                    // Any Throwable from action becomes a Failure result, which is read as false,
                    // so after the negation below the state ends up true. Traced: if action
                    // returns TRUE the state becomes FALSE; if it returns FALSE the state becomes
                    // TRUE; if it throws, the state becomes TRUE.
                    try {
                        result = action.invoke();
                    } catch (Throwable error) {
                        result = ResultKt.createFailure(error);
                    }
                    Boolean falseValue = Boolean.FALSE;
                    // A non-Boolean result from action fails this cast outside the try, so that
                    // ClassCastException propagates to the caller.
                    state.setValue(!(Boolean) (result instanceof Result.Failure ? falseValue : result));
                    return unit;
                }
            case 7:
                {
                    HostScreen current = (HostScreen) state.getValue();
                    HostScreen home = HostScreen.HOME;
                    // At HOME the wrapped action runs. Anywhere else the state moves to HOME and
                    // action is skipped, so the first press returns home and a second press runs
                    // the action.
                    if (current == home) {
                        action.invoke();
                    } else {
                        state.setValue(home);
                    }
                    return unit;
                }
            case 8:
                {
                    state.setValue(Boolean.FALSE);
                    action.invoke();
                    return unit;
                }
            case 9:
                {
                    state.setValue(Boolean.FALSE);
                    action.invoke();
                    return unit;
                }
            default:
                {
                    state.setValue(Boolean.FALSE);
                    action.invoke();
                    return unit;
                }
        }
    }
}
