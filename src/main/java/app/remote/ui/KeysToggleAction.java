package app.remote.ui;

import R4.Unit;

/**
 * Click action that always sets the panel state to NONE. The keys state holds a Boolean for kind 0
 * but a PanelMode for other kinds.
 */
public final class KeysToggleAction implements e5.Function0 {
    public final H0.h_2 controller;
    public final q0.T_2 keys;
    public final q0.T_2 state;

    public KeysToggleAction(H0.h_2 focusOwner, q0.T_2 mutableState, q0.T_2 mutableState2, int i) {
        this.kind = i;
        this.controller = focusOwner;
        this.state = mutableState;
        this.keys = mutableState2;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        q0.T_2 mutableState = this.keys;
        q0.T_2 mutableState2 = this.state;
        H0.h_2 focusOwner = this.controller;
        switch (i) {
            // Kind 0 calls the focus owner before it writes TRUE into keys.
            case 0:
                PanelMode next = PanelMode.NONE;
                int i2 = ControllerScreenKt.ZERO_INDEX;
                mutableState2.setValue(next);
                H0.h_2.a(focusOwner);
                mutableState.setValue(Boolean.TRUE);
                return unit;
            default:
                PanelMode next2 = PanelMode.NONE;
                int i3 = ControllerScreenKt.ZERO_INDEX;
                mutableState2.setValue(next2);
                // Toggles between KEYS and NONE. This cast requires keys to already hold a
                // PanelMode, so a Boolean left there by kind 0 would throw.
                mutableState.setValue(((PanelMode) mutableState.getValue()) != PanelMode.KEYS ? PanelMode.KEYS : PanelMode.NONE);
                H0.h_2.a(focusOwner);
                return unit;
        }
    }

    public final int kind;
}
