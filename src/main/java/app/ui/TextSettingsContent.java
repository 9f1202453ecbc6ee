/*
 * Passes a composition call to TerminalScreen.TerminalView with the snapshot, width, three
 * callbacks, text and enabled flag stored at construction.
 */
package app.ui;

import app.terminal.TerminalScreenSnapshot;

public final class TextSettingsContent implements e5.e_2 {
    public final TerminalScreenSnapshot snapshot;
    public final float width;
    public final e5.c_2 onValueChange;
    public final e5.c_2 onDone;
    public final String text;
    public final boolean enabled;
    public final e5.c_2 onFocus;

    /**
     * The final int is not stored, so it has no effect on what invoke passes.
     */
    public TextSettingsContent(TerminalScreenSnapshot terminalScreenSnapshot, float f, e5.c_2 function1, e5.c_2 function12, String str, boolean z, e5.c_2 function13, int i) {
        this.snapshot = terminalScreenSnapshot;
        this.width = f;
        this.onValueChange = function1;
        this.onDone = function12;
        this.text = str;
        this.enabled = z;
        this.onFocus = function13;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 composer = (q0.o_2) obj;
        ((Integer) obj2).getClass();
        // The flags value is fixed at q0.d_2.e0(3073) on every call. The second argument only has
        // to be an Integer.
        TerminalScreen.TerminalView(this.snapshot, this.width, this.onValueChange, this.onDone, this.text, this.enabled, this.onFocus, composer, q0.d_2.e0(3073));
        return R4.A_2.a;
    }
}
