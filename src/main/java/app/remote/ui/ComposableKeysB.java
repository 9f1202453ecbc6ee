package app.remote.ui;

/**
 * Static composable holders built at class initialisation, each pairing a fixed integer with a
 * body read from ComposableBodies.
 */
public abstract class ComposableKeysB {
    public static final y0.a_2 cachedKeyA = new y0.a_2(998669439, ComposableBodies.cachedKeyABody, false);
    public static final y0.a_2 cachedKeyB = new y0.a_2(1652935705, ComposableBodies.cachedKeyBBody, false);
    public static final y0.a_2 cachedKeyC = new y0.a_2(1740909242, ComposableBodies.cachedKeyCBody, false);
    public static final y0.a_2 cachedKeyD = new y0.a_2(714837236, ComposableBodies.cachedKeyDBody, false);
}
