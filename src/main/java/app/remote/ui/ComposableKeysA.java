/*
 * Keeps nine ComposableLambda objects in static final fields. Each is built once, when the class
 * loads, from an integer key, a body from ComposableBodies and false as the last argument. Callers
 * share these instances by reading the fields, so every reader of a given field gets the same
 * object.
 */
package app.remote.ui;

import androidx.compose.runtime.internal.ComposableLambda;

/**
 * Abstract and holding only static fields, so it cannot be instantiated and serves purely as a
 * holder.
 */
public abstract class ComposableKeysA {
    public static final ComposableLambda lambdaKeyA = new ComposableLambda(1795436075, ComposableBodies.lambdaKeyABody, false);
    public static final ComposableLambda lambdaKeyB = new ComposableLambda(1053808146, ComposableBodies.lambdaKeyBBody, false);
    public static final ComposableLambda lambdaKeyC = new ComposableLambda(1512302967, ComposableBodies.lambdaKeyCBody, false);
    public static final ComposableLambda lambdaKeyD = new ComposableLambda(-308306623, ComposableBodies.lambdaKeyDBody, false);
    public static final ComposableLambda lambdaKeyE = new ComposableLambda(85207999, ComposableBodies.lambdaKeyEBody, false);
    public static final ComposableLambda lambdaKeyF = new ComposableLambda(-1932397152, ComposableBodies.lambdaKeyFBody, false);
    public static final ComposableLambda lambdaKeyG = new ComposableLambda(-1720003294, ComposableBodies.lambdaKeyGBody, false);
    public static final ComposableLambda lambdaKeyH = new ComposableLambda(-1399199157, ComposableBodies.lambdaKeyHBody, false);
    public static final ComposableLambda lambdaKeyI = new ComposableLambda(807023305, ComposableBodies.lambdaKeyIBody, false);
}
