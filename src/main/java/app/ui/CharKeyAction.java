/*
 * Turns one fixed character into a CharInput event and hands it to TerminalScreen.sendDraft, along
 * with the captured writer, session, command store, text and two state holders. After that call
 * returns, it calls setValue(false) on a third holder. Each invocation therefore both delivers the
 * character and resets that holder.
 */
package app.ui;

import app.terminal.CharInput;
import app.terminal.PasteWriter;
import app.terminal.TerminalSession;
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CharKeyAction implements Function0 {
    public final q0.T_2 $allowImeState;
    public final PasteWriter $config;
    public final char $key;
    public final TerminalSession $scope;
    public final TerminalCommandBookStore $session;
    public final q0.T_2 $shouldFocus;
    public final q0.T_2 $showKeyboard;
    public final String $status;

    /**
     * Parameter names do not match the fields they fill, and the assignments pair them by
     * position. For example, $config receives the PasteWriter, $scope the TerminalSession, and
     * $showKeyboard the last holder.
     */
    public CharKeyAction(char key, PasteWriter scope, TerminalSession session, TerminalCommandBookStore status, String allowIme, q0.T_2 shouldFocus, q0.T_2 showKeyboard, q0.T_2 config) {
        this.$key = key;
        this.$config = scope;
        this.$scope = session;
        this.$session = status;
        this.$status = allowIme;
        this.$allowImeState = shouldFocus;
        this.$shouldFocus = showKeyboard;
        this.$showKeyboard = config;
    }

    @Override
    public final Object invoke() {
        CharInput event = new CharInput(this.$key);
        PasteWriter config = this.$config;
        TerminalSession session = this.$scope;
        TerminalCommandBookStore status = this.$session;
        String allowIme = this.$status;
        q0.T_2 shouldFocus = this.$allowImeState;
        q0.T_2 showKeyboard = this.$shouldFocus;
        // The same values are read on every call, so repeated presses send the same character
        // through the same writer and session.
        TerminalScreen.sendDraft(config, session, status, allowIme, shouldFocus, showKeyboard, event);
        // Runs only after sendDraft returns; if sendDraft throws, this holder keeps its previous
        // value.
        this.$showKeyboard.setValue(Boolean.FALSE);
        return Unit.INSTANCE;
    }
}
