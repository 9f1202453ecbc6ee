package app.remote.ui;

/**
 * Both values are built once in the static initializer and shared by every reader. Reading the
 * ComposableBodies fields runs that class's initializer first.
 */
public abstract class ComposeButtonColors {
    public static final y0.a_2 colorsPrimary;
    public static final y0.a_2 colorsSecondary;

    static {
        ComposableBodies primary = ComposableBodies.colorsPrimaryBody;
        colorsPrimary = new y0.a_2(1190240519, primary, false);
        ComposableBodies secondary = ComposableBodies.colorsSecondaryBody;
        colorsSecondary = new y0.a_2(-1577202283, secondary, false);
    }
}
