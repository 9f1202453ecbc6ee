/*
 * Maps classId to one terminal input event and sends it through TerminalScreen.sendDraft with the
 * captured writer, session, command store, text and two holders. Values 0 to 12 choose escape,
 * tab, InputConstants.b, the character 'c', the four arrows, backspace, home, end, page up and
 * page down. Any other value sends enter. Unlike CharKeyAction, nothing is changed after sending.
 */
package app.ui;

import app.terminal.CharInput;
import app.terminal.InputConstants;
import app.terminal.InputEvent;
import app.terminal.KeyInput;
import app.terminal.PasteWriter;
import app.terminal.TerminalSession;
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SpecialKeyAction implements Function0 {
    public final q0.T_2 $allowImeState;
    public final PasteWriter $config;
    public final TerminalSession $scope;
    public final TerminalCommandBookStore $session;
    public final q0.T_2 $shouldFocus;
    public final String $status;
    public final int classId;

    public SpecialKeyAction(PasteWriter config, TerminalSession scope, TerminalCommandBookStore session, String status, q0.T_2 allowImeState, q0.T_2 shouldFocus, int i) {
        this.classId = i;
        this.$config = config;
        this.$scope = scope;
        this.$session = session;
        this.$status = status;
        this.$allowImeState = allowImeState;
        this.$shouldFocus = shouldFocus;
    }

    @Override
    public final Object invoke() {
        InputEvent event;
        // Exactly one event is built per call. For example, classId 4 builds KeyInput("up") and
        // classId 12 builds KeyInput("pageDown").
        switch (this.classId) {
            case 0:
                event = new KeyInput("escape");
                break;
            case 1:
                event = new KeyInput("tab");
                break;
            case 2:
                InputEvent.Companion.getClass();
                event = InputConstants.b;
                break;
            case 3:
                // This is a CharInput rather than a named key, so it takes the same event type
                // CharKeyAction sends.
                event = new CharInput('c');
                break;
            case 4:
                event = new KeyInput("up");
                break;
            case 5:
                event = new KeyInput("down");
                break;
            case 6:
                event = new KeyInput("left");
                break;
            case 7:
                event = new KeyInput("right");
                break;
            case 8:
                event = new KeyInput("backspace");
                break;
            case 9:
                event = new KeyInput("home");
                break;
            case 10:
                event = new KeyInput("end");
                break;
            case 11:
                event = new KeyInput("pageUp");
                break;
            case 12:
                event = new KeyInput("pageDown");
                break;
            // Catches 13 and every unlisted value, negatives included, so an out-of-range classId
            // still sends enter.
            default:
                event = new KeyInput("enter");
                break;
        }
        PasteWriter config = this.$config;
        TerminalSession session = this.$scope;
        TerminalCommandBookStore status = this.$session;
        String allowIme = this.$status;
        // Field names shift here: $allowImeState is passed in the shouldFocus position and
        // $shouldFocus in the showKeyboard position.
        q0.T_2 shouldFocus = this.$allowImeState;
        q0.T_2 showKeyboard = this.$shouldFocus;
        TerminalScreen.sendDraft(config, session, status, allowIme, shouldFocus, showKeyboard, event);
        return Unit.INSTANCE;
    }
}
