package app.remote.ui;

import androidx.compose.runtime.MutableState;

import app.ui.TerminalScreen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import androidx.compose.foundation.shape.RoundedCornerShape;

public final class ResetStateAction2 implements Function0 {
    public final int kind;
    public final MutableState state;
    public final Function1 callback;

    public ResetStateAction2(int kind, Function1 callback, MutableState state) {
        this.kind = kind;
        this.callback = callback;
        this.state = state;
    }

    /**
     * Every branch calls the callback exactly once and returns Unit.
     */
    @Override public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        MutableState currentState = this.state;
        Function1 callback = this.callback;
        switch (kind) {
            case 0: {
                RoundedCornerShape spacing = SessionScreens.spacingLarge;
                // Kind 0 and the default branch both clear a Boolean before calling back. They
                // differ only in the argument the callback receives.
                currentState.setValue(Boolean.FALSE);
                callback.invoke(null);
                return unit;
            }
            case 1: {
                // Kinds 1 to 3 pass the current text. state must hold a String or null, or the
                // cast throws.
                callback.invoke((String) currentState.getValue());
                return unit;
            }
            case 2: {
                callback.invoke((String) currentState.getValue());
                return unit;
            }
            case 3: {
                RoundedCornerShape spacing = LoginDevicesKt.spacing16;
                callback.invoke((String) currentState.getValue());
                return unit;
            }
            case 4: {
                // Resets to the empty string, not null, yet the callback still receives null.
                currentState.setValue("");
                callback.invoke(null);
                return unit;
            }
            default: {
                long[] ansiPalette = TerminalScreen.AnsiPalette;
                currentState.setValue(Boolean.FALSE);
                callback.invoke(new C5.O_2(7));
                return unit;
            }
        }
    }
}
