/*
 * Action that closes the current panel and clears focus, with kind choosing how keys changes: kind
 * 0 sets it to Boolean.TRUE after clearing focus, and any other kind flips it between
 * PanelMode.KEYS and PanelMode.NONE before clearing focus. state is reset to PanelMode.NONE first
 * in both paths.
 */
package app.remote.ui;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.focus.FocusManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;


public final class KeysToggleAction implements Function0 {
    public final FocusManager controller;
    public final MutableState keys;
    public final MutableState state;

    public KeysToggleAction(FocusManager focusOwner, MutableState mutableState, MutableState mutableState2, int i) {
        this.kind = i;
        this.controller = focusOwner;
        this.state = mutableState;
        this.keys = mutableState2;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        MutableState mutableState = this.keys;
        MutableState mutableState2 = this.state;
        FocusManager focusOwner = this.controller;
        switch (i) {
            case 0:
                PanelMode next = PanelMode.NONE;
                int i2 = ControllerScreenKt.ZERO_INDEX;
                mutableState2.setValue(next);
                // clearFocus(false) asks for a normal, non-forced focus clear.
                focusOwner.clearFocus(false);
                mutableState.setValue(Boolean.TRUE);
                return unit;
            default:
                PanelMode next2 = PanelMode.NONE;
                int i3 = ControllerScreenKt.ZERO_INDEX;
                mutableState2.setValue(next2);
                // keys must hold a PanelMode here or the cast throws ClassCastException; KEYS
                // becomes NONE, and NONE, null or any other mode becomes KEYS.
                mutableState.setValue(((PanelMode) mutableState.getValue()) != PanelMode.KEYS ? PanelMode.KEYS : PanelMode.NONE);
                focusOwner.clearFocus(false);
                return unit;
        }
    }

    public final int kind;
}
