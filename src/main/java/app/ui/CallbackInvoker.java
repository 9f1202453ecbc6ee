/*
 * Calls a stored callback from a no-argument invoke, passing it either a TerminalTab or only that
 * tab's id, and returns R4.A_2.a.
 */
package app.ui;

import app.terminal.TerminalTab;

public final class CallbackInvoker implements e5.a_2 {
    public final int kind;
    public final e5.c_2 callback;
    public final TerminalTab entry;

    public CallbackInvoker(e5.c_2 function1, TerminalTab tab, int i) {
        this.kind = i;
        this.callback = function1;
        this.entry = tab;
    }

    @Override
    public final Object invoke() {
        // Kind 0 passes the tab itself; every other kind value, not only 1, passes entry.id.
        switch (this.kind) {
            case 0:
                this.callback.invoke(this.entry);
                break;
            default:
                this.callback.invoke(this.entry.id);
                break;
        }
        return R4.A_2.a;
    }
}
