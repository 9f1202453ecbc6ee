/*
 * Holds fixed colours as static long fields that are filled once, when the class loads. Two are
 * copied from ThemeColors and the rest are built from literal values with ColorKt.Color. INSTANCE
 * has no state of its own, so callers read the static fields directly.
 */
package app.remote.ui;

import androidx.compose.material3.ColorScheme;
import androidx.compose.ui.graphics.ColorKt;
import app.ui.ThemeColors;

public final class ColorPalette {
    public static final ColorPalette INSTANCE = new ColorPalette();
    /**
     * Every colour is computed once at class load, from an ARGB long or an ARGB int.
     */
    public static final long primaryColor = ColorKt.Color(4279900698L);
    public static final long secondaryColor = ColorKt.Color(4280690214L);
    public static final long outlineColor = ColorKt.Color(3860207126L);
    public static final long errorColor = ColorKt.Color(4287401100L);
    public static final long surfaceColor = ColorKt.Color(4286216826L);
    public static final long onSurfaceColor = ColorKt.Color(4282006074L);
    public static final long backgroundColor = ColorKt.Color(4283058762L);
    /**
     * Fields without an inline initializer are assigned in the static block below, where Java
     * requires each static final field to be set exactly once.
     */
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
        // Reading ThemeColors here initializes that class first if it is not already loaded, so
        // these two fields take whatever values ThemeColors holds at that moment.
        containerColor = ThemeColors.WARNING_STRONG;
        tertiaryColor = ThemeColors.WARNING_BLOCK;
        borderColor = ColorKt.Color(4279377945L);
        // This line and the next two use the int overload of ColorKt.Color rather than the long
        // literals used elsewhere.
        shadowColor = ColorKt.Color(442028954);
        dividerColor = ColorKt.Color(693687194);
        hintColor = ColorKt.Color(5821338);
        overlayColor = ColorKt.Color(4278983186L);
        ColorKt.Color(4280240693L);
        disabledColor = ColorKt.Color(2650800128L);
        selectedColor = ColorKt.Color(4278698336L);
        accentColor = ColorKt.Color(4279662591L);
    }
}
