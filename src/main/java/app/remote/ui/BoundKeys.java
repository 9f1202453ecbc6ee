/*
 * Holds one ComposableLambda, created at class initialization, that wraps
 * ButtonContents.textButtonFirst under a fixed int key.
 */
package app.remote.ui;

import androidx.compose.runtime.internal.ComposableLambda;

public abstract class BoundKeys {
    public static final ComposableLambda boundAction;

    static {
        ButtonContents textButtonFirst = ButtonContents.textButtonFirst;
        boundAction = new ComposableLambda(1660525915, textButtonFirst, false);
    }
}
