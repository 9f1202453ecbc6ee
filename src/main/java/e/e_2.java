package e;

import ui.edge.n_2;

import q0.T_2;

public final class e_2 extends n_2 {

    public final T_2 d;

    public e_2(T_2 actionState, boolean enabled) {
        super(enabled);
        d = actionState;
    }

    // Runs the action currently held in the state.
    @Override
    public final void a() {
        // Read on every call, not at construction, so a later change to the state takes effect.
        e5.a_2 action = (e5.a_2) d.getValue();
        action.invoke();
    }
}
