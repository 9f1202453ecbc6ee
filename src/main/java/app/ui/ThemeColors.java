/*
 * Holds the app's color values as static long fields, filled once in the static initializer, plus
 * one n0.E_2 built from them. Most values come from J0.L_2.d applied to a literal. Seven come from
 * J0.r_2.b applied to a base value and a float, and terminalBackground copies a base value
 * directly. Fields are assigned in dependency order, so each value used to build another is set
 * first, and terminalTextStyle comes last.
 */
package app.ui;

/**
 * Abstract with only static members, so it is never instantiated and fields are read as
 * ThemeColors.name.
 */
public abstract class ThemeColors {
    public static final long ansiBlue;
    public static final long ansiBright;
    public static final long ansiCyan;
    public static final long ansiGray;
    public static final long ansiGreen;
    public static final long ansiMagenta;
    public static final long ansiRed;
    public static final long ansiWhite;
    public static final long ansiYellow;
    public static final long accentBlue;
    public static final long accentGreen;
    public static final long accentPurple;
    public static final long accentRed;
    public static final long accentTeal;
    public static final long accentYellow;
    public static final long backgroundDark;
    public static final long backgroundLight;
    public static final long cursorColor;
    public static final long foregroundDark;
    public static final long foregroundLight;
    public static final long selectionColor;
    public static final long keyBarBackground;
    public static final long keyBarBorder;
    public static final long keyBarDisabled;
    public static final long keyBarHighlight;
    public static final long keyBarPressed;
    public static final long keyBarText;
    public static final long terminalBackground;
    public static final long terminalForeground;
    public static final n0.E_2 terminalTextStyle;
    public static final long toolbarBackground;
    public static final long toolbarBorder;
    public static final long toolbarText;

    static {
        // cursorColor, selectionColor and accentTeal are built from the same literal, so changing
        // one alone makes them differ.
        cursorColor = J0.L_2.d(4278979596L);
        selectionColor = J0.L_2.d(4278979596L);
        backgroundDark = J0.L_2.d(4279637526L);
        backgroundLight = J0.L_2.d(4280163870L);
        foregroundDark = J0.L_2.d(4281216558L);
        foregroundLight = J0.L_2.d(4294111986L);
        accentBlue = J0.L_2.d(4288914339L);
        accentGreen = J0.L_2.d(4287269514L);
        // accentRed and toolbarBackground also share a literal.
        accentRed = J0.L_2.d(4284011418L);
        accentYellow = J0.L_2.d(4282169472L);
        accentTeal = J0.L_2.d(4278979596L);
        accentPurple = J0.L_2.d(4280690214L);
        // This base value feeds keyBarBackground, terminalBackground, ansiMagenta and ansiCyan, so
        // changing J0.r_2.c shifts all four.
        long baseAccent = J0.r_2.c;
        keyBarBackground = J0.r_2.b(baseAccent, 0.08f);
        keyBarText = J0.L_2.d(4280032284L);
        keyBarBorder = J0.L_2.d(4282022492L);
        keyBarHighlight = J0.L_2.d(4293955458L);
        keyBarPressed = J0.L_2.d(4286201656L);
        keyBarDisabled = J0.L_2.d(4292459386L);
        toolbarBackground = J0.L_2.d(4284011418L);
        // Unlike its neighbours, toolbarText applies J0.r_2.b to a fresh J0.L_2.d value rather
        // than to a named base.
        toolbarText = J0.r_2.b(J0.L_2.d(4279505940L), 0.93f);
        // This reads the static field J0.r_2.b, which is distinct from the two-argument
        // J0.r_2.b(...) method called on the same class.
        long baseLight = J0.r_2.b;
        toolbarBorder = J0.r_2.b(baseLight, 0.32f);
        // Takes baseAccent as it is, with no second argument applied, unlike the other fields
        // derived from it.
        terminalBackground = baseAccent;
        // terminalForeground, toolbarBorder and ansiBlue all derive from baseLight, with 0.85,
        // 0.32 and 0.3 respectively.
        terminalForeground = J0.r_2.b(baseLight, 0.85f);
        ansiRed = J0.L_2.d(4287795858L);
        ansiGreen = J0.L_2.d(4292467161L);
        ansiYellow = J0.L_2.d(4289374890L);
        ansiBlue = J0.r_2.b(baseLight, 0.3f);
        ansiMagenta = J0.r_2.b(baseAccent, 0.13f);
        ansiCyan = J0.r_2.b(baseAccent, 0.1f);
        ansiWhite = J0.L_2.d(4287811492L);
        ansiGray = J0.L_2.d(4292671206L);
        ansiBright = J0.L_2.d(4294564219L);
        q0.F0_2 compositionLocal = n0.G_2.a;
        // Color scheme assembled from the palette above.
        terminalTextStyle = new n0.E_2(accentRed, accentTeal, accentPurple, accentYellow, p0.b_2.c, accentRed, accentTeal, accentPurple, foregroundLight, accentRed, accentTeal, p0.b_2.l, p0.b_2.f, cursorColor, foregroundLight, backgroundDark, foregroundLight, backgroundLight, accentBlue, J0.r_2.f, p0.b_2.d, p0.b_2.b, keyBarHighlight, accentTeal, p0.b_2.a, p0.b_2.e, foregroundDark, foregroundDark, p0.b_2.g, p0.b_2.h, p0.b_2.k, backgroundDark, backgroundLight, backgroundLight, p0.b_2.i, p0.b_2.j);
    }

    /**
     * Only five fields have getters; each returns its static field directly, and the rest are read
     * as public fields.
     */
    public static long getAccentBlue() {
        return accentBlue;
    }

    public static long getAccentRed() {
        return accentRed;
    }

    public static long getBackgroundLight() {
        return backgroundLight;
    }

    public static long getBackgroundDark() {
        return backgroundDark;
    }

    public static long getForegroundLight() {
        return foregroundLight;
    }
}
