/*
 * Holds four more shared ComposableLambda instances, each built once at class load from a fixed
 * integer key and the matching body in ComposableBodies, so each field always refers to one
 * object.
 */
package app.remote.ui;

import androidx.compose.runtime.internal.ComposableLambda;

public abstract class ComposableKeysB {
    public static final ComposableLambda cachedKeyA = new ComposableLambda(998669439, ComposableBodies.cachedKeyABody, false);
    public static final ComposableLambda cachedKeyB = new ComposableLambda(1652935705, ComposableBodies.cachedKeyBBody, false);
    public static final ComposableLambda cachedKeyC = new ComposableLambda(1740909242, ComposableBodies.cachedKeyCBody, false);
    public static final ComposableLambda cachedKeyD = new ComposableLambda(714837236, ComposableBodies.cachedKeyDBody, false);
}
