package app.remote.ui;

import androidx.compose.material3.ColorScheme;
import app.ui.ThemeColors;

public final class ColorPalette {
    public static final ColorPalette INSTANCE = new ColorPalette();
    /**
     * Every colour is computed once at class load. d takes a long argument and c takes an int
     * argument.
     */
    public static final long primaryColor = J0.L_2.d(4279900698L);
    public static final long secondaryColor = J0.L_2.d(4280690214L);
    public static final long outlineColor = J0.L_2.d(3860207126L);
    public static final long errorColor = J0.L_2.d(4287401100L);
    public static final long surfaceColor = J0.L_2.d(4286216826L);
    public static final long onSurfaceColor = J0.L_2.d(4282006074L);
    public static final long backgroundColor = J0.L_2.d(4283058762L);
    public static final long containerColor;
    public static final long tertiaryColor;
    public static final long borderColor;
    public static final long shadowColor;
    public static final long dividerColor;
    public static final long hintColor;
    public static final long overlayColor;
    public static final long disabledColor;
    public static final long selectedColor;
    public static final long accentColor;

    static {
        ColorScheme scheme = ThemeColors.COLOR_SCHEME;
        // These two alias ThemeColors values instead of defining their own, so they follow any
        // change made there.
        containerColor = ThemeColors.WARNING_STRONG;
        tertiaryColor = ThemeColors.WARNING_BLOCK;
        borderColor = J0.L_2.d(4279377945L);
        shadowColor = J0.L_2.c(442028954);
        dividerColor = J0.L_2.c(693687194);
        hintColor = J0.L_2.c(5821338);
        overlayColor = J0.L_2.d(4278983186L);
        J0.L_2.d(4280240693L);
        disabledColor = J0.L_2.d(2650800128L);
        selectedColor = J0.L_2.d(4278698336L);
        accentColor = J0.L_2.d(4279662591L);
    }
}
