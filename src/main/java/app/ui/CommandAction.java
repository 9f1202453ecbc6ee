/*
 * Stores the arguments for TerminalScreen.SessionPanel and replays them each time it is invoked as
 * a two-argument function. The first call argument is cast to q0.o_2 and forwarded as the
 * second-to-last argument. The second call argument must be a Number and its value is discarded.
 * No captured value changes between calls, so every replay passes the same status, session,
 * callbacks, list and account store.
 */
package app.ui;

import app.account.AccountStore;
import app.terminal.TerminalSession;
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CommandAction implements Function2 {
    public final String $label;
    public final C0.q_2 $logs;
    public final Function1 $onAction;
    public final Function0 $onSend;
    public final AccountStore $scope;
    public final TerminalCommandBookStore $session;
    public final Object $state;
    public final String $status;
    public final TerminalSession $terminal;
    public final String $title;

    /**
     * The List is kept in the Object field $state and cast back to List on each invoke. Storing
     * anything else there would make invoke throw ClassCastException.
     */
    public CommandAction(String status, TerminalSession terminal, Function0 onSend, Function1 onAction, C0.q_2 logs, String label, TerminalCommandBookStore session, List list, AccountStore scope, String str, int i) {
        this.$status = status;
        this.$terminal = terminal;
        this.$onSend = onSend;
        this.$onAction = onAction;
        this.$logs = logs;
        this.$label = label;
        this.$session = session;
        this.$state = list;
        this.$scope = scope;
        this.$title = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q0.o_2 p0 = (q0.o_2) obj;
        ((Number) obj2).intValue();
        String str = this.$status;
        TerminalSession terminalSession = this.$terminal;
        Function0 onSend = this.$onSend;
        Function1 onAction = this.$onAction;
        C0.q_2 logs = this.$logs;
        String label = this.$label;
        TerminalCommandBookStore session = this.$session;
        List list = (List) this.$state;
        AccountStore scope = this.$scope;
        String str2 = this.$title;
        // The flags come from the constant 1 on every call, not from a stored field. The result is
        // the same whatever the caller passes.
        int updateChangedFlags = q0.d_2.e0(1);
        TerminalScreen.SessionPanel(str, terminalSession, onSend, onAction, logs, label, session, list, scope, str2, p0, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
