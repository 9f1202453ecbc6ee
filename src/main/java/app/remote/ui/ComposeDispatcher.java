/*
 * Stores a title, a subtitle, an e5.a_2 action and a changed value, then forwards all of them to a
 * composable chosen by kind. Kind 0 goes to AppBarComponents.LabeledButton, kind 1 to
 * CompatUtils.NavigationItem and any other value to TerminalScreen.Caption.
 */
package app.remote.ui;

import app.ui.TerminalScreen;
import app.util2.CompatUtils;

public final class ComposeDispatcher implements e5.e_2 {
    public final int kind;
    public final String title;
    public final String subtitle;
    public final e5.a_2 action;
    public final int changed;

    public ComposeDispatcher(String str, String str2, e5.a_2 function0, int i, int i2) {
        this.kind = i2;
        this.title = str;
        this.subtitle = str2;
        this.action = function0;
        this.changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                q0.o_2 composer = (q0.o_2) obj;
                ((Number) obj2).intValue();
                // changed | 1 sets the lowest bit, so 6 becomes 7 and 7 stays 7. q0.d_2.e0 of that
                // value is passed as the final argument.
                int e0_ = q0.d_2.e0(this.changed | 1);
                AppBarComponents.LabeledButton(this.title, this.subtitle, this.action, composer, e0_);
                break;
            // Kind 1 and the default branch only call getClass on the second argument, and kind 0
            // calls intValue. Either way, a null second argument throws NullPointerException
            // before any composable runs.
            case 1:
                q0.o_2 composer2 = (q0.o_2) obj;
                ((Number) obj2).getClass();
                int e0_2 = q0.d_2.e0(this.changed | 1);
                CompatUtils.NavigationItem(this.title, this.subtitle, this.action, composer2, e0_2);
                break;
            default:
                q0.o_2 composer3 = (q0.o_2) obj;
                ((Number) obj2).getClass();
                int e0_3 = q0.d_2.e0(this.changed | 1);
                TerminalScreen.Caption(this.title, this.subtitle, this.action, composer3, e0_3);
                break;
        }
        return R4.A_2.a;
    }
}
