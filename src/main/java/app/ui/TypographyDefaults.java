/*
 * Builds the app's fixed r1_2 set of text styles, plus two helpers that pick their colors from
 * ThemeColors.
 */
package app.ui;

import n0.r1_2;

public abstract class TypographyDefaults {
    public static final r1_2 typography;

    static {
        j1.K_2 defaultStyle = p0.s_2.a;
        o1.k_2 weight = o1.k_2.c;
        // The fifteen styles are passed in falling order of size, from 28 over 36 down to 11 over
        // 16. Only the seventh to ninth use o1.k_2.d; the rest use o1.k_2.c.
        typography = new r1_2(createTextStyle(28, 36, weight), createTextStyle(26, 34, weight), createTextStyle(24, 32, weight), createTextStyle(24, 32, weight), createTextStyle(22, 30, weight), createTextStyle(20, 28, weight), createTextStyle(20, 28, o1.k_2.d), createTextStyle(16, 24, o1.k_2.d), createTextStyle(14, 20, o1.k_2.d), createTextStyle(16, 24, weight), createTextStyle(14, 20, weight), createTextStyle(12, 18, weight), createTextStyle(14, 20, weight), createTextStyle(12, 18, weight), createTextStyle(11, 16, weight));
    }

    public static final j1.K_2 createTextStyle(int i, int i2, o1.k_2 weight) {
        // Font size i and line height i2 are both wrapped by a.a_2.G, as is the 0 between them.
        return new j1.K_2(0L, a.a_2.G(i), weight, o1.p_2.a, a.a_2.G(0), null, 0, a.a_2.G(i2), 16645977);
    }

    public static final n0.i_2 rememberFieldColors(q0.o_2 composer) {
        composer.Z(-212201606);
        b0.c0_2 defaults = n0.j_2.a;
        n0.i_2 colors = n0.j_2.a(ThemeColors.getBackgroundLight, ThemeColors.getAccentRed, ThemeColors.getBackgroundDark, ThemeColors.getAccentGreen, composer, 0);
        composer.s(false);
        return colors;
    }

    public static final X.o_2 borderStroke(boolean z) {
        long j = ThemeColors.getForegroundDark;
        // false keeps ThemeColors.getForegroundDark and true switches to ThemeColors.keyBarBorder.
        // Either color goes to C2.t_2.a with 1.
        if (z) {
            n0.E_2 textStyle = ThemeColors.terminalTextStyle;
            j = ThemeColors.keyBarBorder;
        }
        return C2.t_2.a(j, 1);
    }
}
