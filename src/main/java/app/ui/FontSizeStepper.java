/*
 * Steps the stored font size up by one (kind 0) or down by one (any other kind), then saves the
 * result through TerminalScreen.saveFontSize.
 */
package app.ui;

import android.content.SharedPreferences;

public final class FontSizeStepper implements e5.a_2 {
    public final int kind;
    public final q0.T_2 fontSize;
    public final SharedPreferences preferences;

    public FontSizeStepper(q0.T_2 mutableState, SharedPreferences sharedPreferences, int i) {
        this.kind = i;
        this.fontSize = mutableState;
        this.preferences = sharedPreferences;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // The size is rounded after adding, so a fractional size snaps to a whole number.
                // For example, 13.6 becomes round(14.6) = 15. That value and the bounds 9 and 24
                // are passed to S5.d_2.A before saving.
                float newSize = S5.d_2.A(Math.round(TerminalScreen.getFontSize(this.fontSize) + 1), 9.0f, 24.0f);
                TerminalScreen.saveFontSize(this.preferences, this.fontSize, newSize);
                break;
            default:
                float newSize2 = S5.d_2.A(Math.round(TerminalScreen.getFontSize(this.fontSize) + (-1)), 9.0f, 24.0f);
                TerminalScreen.saveFontSize(this.preferences, this.fontSize, newSize2);
                break;
        }
        return R4.A_2.a;
    }
}
