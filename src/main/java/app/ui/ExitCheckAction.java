/*
 * Either adjusts the terminal's size or deals with an exited session, with classId choosing which.
 * Variant 0 reads a size pair, defaulting to 80 and 24, and uses the phase in the other holder to
 * decide whether to queue a ReplaceAction, reopen, or just apply the size. Every other classId
 * sets a boolean holder to false and calls resize with a pair read from the other holder. The two
 * holders swap roles between the variants.
 */
package app.ui;

import app.terminal.ReplaceAction;
import app.terminal.SessionStatus;
import app.terminal.TerminalSession;
import app.terminal.TerminalUiState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ExitCheckAction implements Function0 {
    public final q0.T_2 $exitState;
    public final int classId;
    public final q0.T_2 $sizeState;
    public final TerminalSession $terminal;

    public ExitCheckAction(TerminalSession terminalSession, q0.T_2 mutableState, q0.T_2 mutableState2, int i) {
        this.classId = i;
        this.$terminal = terminalSession;
        this.$sizeState = mutableState;
        this.$exitState = mutableState2;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                TerminalSession terminal = this.$terminal;
                q0.E0_2 sizeState = this.$sizeState;
                q0.E0_2 exitState = this.$exitState;
                R4.k_2 pair = (R4.k_2) sizeState.getValue();
                if (pair == null) {
                    // With no stored pair, applySize receives 80 and 24, in that order.
                    pair = new R4.k_2(80, 24);
                }
                int intValue = ((Number) pair.a).intValue();
                int intValue2 = ((Number) pair.b).intValue();
                // An exited session is replaced when connected, otherwise reopened.
                if (((TerminalUiState) exitState.getValue()).phase == SessionStatus.EXITED) {
                    String str = terminal.terminalId;
                    // When connected but terminalId is null, neither branch runs, so an exited
                    // session is left untouched.
                    if (terminal.isConnected() && str != null) {
                        terminal.enqueueAction(new ReplaceAction(str));
                    } else if (!terminal.isConnected()) {
                        // opening is set before applySize runs, so applySize already sees it as
                        // true.
                        terminal.opening = true;
                        terminal.applySize(intValue, intValue2);
                    }
                } else {
                    terminal.applySize(intValue, intValue2);
                }
                return Unit.INSTANCE;
            default:
                // In this variant $sizeState holds a Boolean that is cleared, and $exitState
                // supplies the size pair.
                TerminalSession terminal2 = this.$terminal;
                q0.T_2 sizeState2 = this.$sizeState;
                q0.E0_2 exitPreview = this.$exitState;
                long[] jArr = TerminalScreen.AnsiPalette;
                sizeState2.setValue(Boolean.FALSE);
                R4.k_2 pair2 = (R4.k_2) exitPreview.getValue();
                if (pair2 == null) {
                    pair2 = new R4.k_2(80, 24);
                }
                // resize is called after the holder is set to false, using 80 and 24 when no pair
                // is stored.
                terminal2.resize(((Number) pair2.a).intValue(), ((Number) pair2.b).intValue());
                return Unit.INSTANCE;
        }
    }
}
