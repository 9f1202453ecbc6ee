/*
 * Builds two ComposableLambda singletons once, when the class loads. Each wraps the primary or
 * secondary color body from ComposableBodies under its own fixed integer key, with false as the
 * third argument.
 */
package app.remote.ui;

import androidx.compose.runtime.internal.ComposableLambda;

public abstract class ComposeButtonColors {
    public static final ComposableLambda colorsPrimary;
    public static final ComposableLambda colorsSecondary;

    static {
        ComposableBodies primary = ComposableBodies.colorsPrimaryBody;
        colorsPrimary = new ComposableLambda(1190240519, primary, false);
        ComposableBodies secondary = ComposableBodies.colorsSecondaryBody;
        colorsSecondary = new ComposableLambda(-1577202283, secondary, false);
    }
}
