/*
 * Fixed spacing values set once in the static initializer. paddingLarge reuses paddingSmall, so
 * both are 10 and change together.
 */
package app.ui;

public abstract class SizeTokens {
    public static final float paddingSmall;
    public static final float paddingMedium;
    public static final float paddingLarge;
    public static final float paddingTiny;

    static {
        paddingSmall = 10;
        paddingMedium = 14;
        paddingLarge = paddingSmall;
        paddingTiny = 8;
    }
}
