/*
 * Zero-argument callback that writes a fixed value into one MutableState, with mode picking the
 * value. Most modes store TRUE, FALSE or null. Others store Status.NONE, write false through
 * ControllerScreenKt.writeFlag, call a Function1 kept in the state with a boolean, append a fresh
 * quick-reply preset to a stored list, or return the stored ViewportState. Each branch works on
 * the same state, so one holder can back many UI events that differ only in mode.
 */
package app.remote.ui;

import remote.session.ViewportState;
import com.obdavan.remote.controller.remote.QuickReplyPreset;
import java.util.List;
import java.util.UUID;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import androidx.compose.runtime.MutableState;
import kotlin.collections.CollectionsKt;

public final class StateSetterAction implements Function0 {

    /**
     * Modes 0, 1, 2, 5, 12, 15 to 18 and 27 store FALSE. Modes 3, 4, 9, 10, 14, 19, 20 and 22
     * store TRUE. Modes 21, 23 to 25, 28 and any other value store null.
     */
    public final int mode;
    public final MutableState state;

    public StateSetterAction(int mode, MutableState state) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        int currentMode = this.mode;
        Unit unit = Unit.INSTANCE;
        MutableState state = this.state;
        switch (currentMode) {
            case 0:
                state.setValue(Boolean.FALSE);
                return unit;
            case 1:
                state.setValue(Boolean.FALSE);
                return unit;
            case 2:
                state.setValue(Boolean.FALSE);
                return unit;
            case 3:
                state.setValue(Boolean.TRUE);
                return unit;
            case 4:
                state.setValue(Boolean.TRUE);
                return unit;
            case 5:
                state.setValue(Boolean.FALSE);
                return unit;
            case 6:
                // Writes false through ControllerScreenKt.writeFlag instead of calling setValue
                // here.
                ControllerScreenKt.writeFlag(state, false);
                return unit;
            // In modes 7 and 8 the state holds a Function1 callback rather than a flag. The
            // callback is read and called with FALSE or TRUE, and the state itself is left
            // unchanged.
            case 7:
                {
                    ((Function1) state.getValue()).invoke(Boolean.FALSE);
                    return unit;
                }
            case 8:
                {
                    ((Function1) state.getValue()).invoke(Boolean.TRUE);
                    return unit;
                }
            case 9:
                {
                    int index = ControllerScreenKt.INDEX;
                    state.setValue(Boolean.TRUE);
                    return unit;
                }
            case 10:
                {
                    int index = ControllerScreenKt.INDEX;
                    state.setValue(Boolean.TRUE);
                    return unit;
                }
            case 11:
                {
                    // Stores the Status.NONE enum constant, so in this mode the state holds a
                    // Status rather than a Boolean.
                    Status status = Status.NONE;
                    int index = ControllerScreenKt.INDEX;
                    state.setValue(status);
                    return unit;
                }
            case 12:
                {
                    int index = ControllerScreenKt.INDEX;
                    state.setValue(Boolean.FALSE);
                    return unit;
                }
            case 13:
                {
                    int count = ControllerScreenKt.INDEX;
                    // In this mode the state holds a List. plus returns a new list that is written
                    // back, so the list read here is not modified.
                    List currentList = (List) state.getValue();
                    // A random UUID gives each added preset a distinct id: reply_ followed by the
                    // 36-character UUID text. The preset's other two strings start empty.
                    UUID uuid = UUID.randomUUID();
                    // The result of plus on the current list and new preset replaces the
                    // stored value.
                    state.setValue(CollectionsKt.plus(currentList, new QuickReplyPreset("reply_" + uuid, "", "")));
                    return unit;
                }
            case 14:
                state.setValue(Boolean.TRUE);
                return unit;
            case 15:
                state.setValue(Boolean.FALSE);
                return unit;
            case 16:
                state.setValue(Boolean.FALSE);
                return unit;
            case 17:
                state.setValue(Boolean.FALSE);
                return unit;
            case 18:
                state.setValue(Boolean.FALSE);
                return unit;
            case 19:
                state.setValue(Boolean.TRUE);
                return unit;
            case 20:
                state.setValue(Boolean.TRUE);
                return unit;
            case 21:
                state.setValue(null);
                return unit;
            case 22:
                state.setValue(Boolean.TRUE);
                return unit;
            case 23:
                state.setValue(null);
                return unit;
            case 24:
                state.setValue(null);
                return unit;
            case 25:
                state.setValue(null);
                return unit;
            case 26:
                // The only branch that returns something other than Unit: it reads the current
                // ViewportState, leaves the state unchanged and returns that value.
                ViewportState current = (ViewportState) state.getValue();
                return current;
            case 27:
                state.setValue(Boolean.FALSE);
                return unit;
            case 28:
                state.setValue(null);
                return unit;
            default:
                // Any mode above 28, or a negative one, ends here and clears the state to null.
                state.setValue(null);
                return unit;
        }
    }
}
