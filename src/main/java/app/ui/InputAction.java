/*
 * Stores the arguments for TerminalScreen.SessionList and replays them, with the first call
 * argument cast to q0.o_2, each time it is invoked as a two-argument function. The second argument
 * must be a Number and its value is ignored.
 */
package app.ui;

import com.obdavan.remote.controller.terminal.TerminalCommandBookStore;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class InputAction implements Function2 {
    public final int $$changed;
    public final String $label;
    public final Function0 $onSend;
    public final Function1 $onTyping;
    public final Object $scope;
    public final TerminalCommandBookStore $session;
    public final String $title;

    /**
     * Names shift on storage: status goes to $title, and the List is kept in the Object field
     * $scope, then cast back on each call.
     */
    public InputAction(String status, TerminalCommandBookStore session, List list, String label, Function0 onSend, Function1 onTyping, int i) {
        this.$title = status;
        this.$session = session;
        this.$scope = list;
        this.$label = label;
        this.$onSend = onSend;
        this.$onTyping = onTyping;
        this.$$changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 p0 = (q0.o_2) obj;
        ((Number) obj2).intValue();
        String str = this.$title;
        TerminalCommandBookStore status = this.$session;
        List allowIme = (List) this.$scope;
        String shouldFocus = this.$label;
        Function0 showKeyboard = this.$onSend;
        Function1 inputState = this.$onTyping;
        // The stored $$changed is ORed with 1 before q0.d_2.e0, so the lowest bit is always set.
        // For example, a $$changed of 6 becomes 7, and 7 stays 7.
        int updateChangedFlags = q0.d_2.e0(this.$$changed | 1);
        TerminalScreen.SessionList(str, status, allowIme, shouldFocus, showKeyboard, inputState, p0, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
