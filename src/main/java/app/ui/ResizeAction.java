/*
 * Resizes or reopens the captured terminal, depending on classId. Variants 0 and 1 read a pair
 * from the holder and pass its two values to resize or applySize respectively. Every other classId
 * passes the holder with false to TerminalScreen.setEnabled, then calls requestOpen.
 */
package app.ui;

import app.terminal.TerminalSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ResizeAction implements Function0 {
    public final int classId;
    public final q0.T_2 $sizeState;
    public final TerminalSession $terminal;

    public ResizeAction(TerminalSession terminalSession, q0.T_2 mutableState, int i) {
        this.classId = i;
        this.$terminal = terminalSession;
        this.$sizeState = mutableState;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                R4.k_2 pair = (R4.k_2) this.$sizeState.getValue();
                // Falls back to 80x24 while no size is known.
                if (pair == null) {
                    pair = new R4.k_2(80, 24);
                }
                this.$terminal.resize(((Number) pair.a).intValue(), ((Number) pair.b).intValue());
                return Unit.INSTANCE;
            case 1:
                R4.k_2 pair2 = (R4.k_2) this.$sizeState.getValue();
                if (pair2 == null) {
                    pair2 = new R4.k_2(80, 24);
                }
                // Same fallback as variant 0, but the values go to applySize instead of resize.
                this.$terminal.applySize(((Number) pair2.a).intValue(), ((Number) pair2.b).intValue());
                return Unit.INSTANCE;
            default:
                // setEnabled runs first, so the holder is already updated when requestOpen is
                // called.
                TerminalScreen.setEnabled(this.$sizeState, false);
                this.$terminal.requestOpen();
                return Unit.INSTANCE;
        }
    }
}
