package app.remote.ui;

/**
 * Holds static composable holders built once when this class initialises. Each pairs a fixed
 * integer with a body read from ComposableBodies at that moment.
 */
public abstract class ComposableKeysA {
    public static final y0.a_2 lambdaKeyA = new y0.a_2(1795436075, ComposableBodies.lambdaKeyABody, false);
    public static final y0.a_2 lambdaKeyB = new y0.a_2(1053808146, ComposableBodies.lambdaKeyBBody, false);
    public static final y0.a_2 lambdaKeyC = new y0.a_2(1512302967, ComposableBodies.lambdaKeyCBody, false);
    public static final y0.a_2 lambdaKeyD = new y0.a_2(-308306623, ComposableBodies.lambdaKeyDBody, false);
    public static final y0.a_2 lambdaKeyE = new y0.a_2(85207999, ComposableBodies.lambdaKeyEBody, false);
    public static final y0.a_2 lambdaKeyF = new y0.a_2(-1932397152, ComposableBodies.lambdaKeyFBody, false);
    public static final y0.a_2 lambdaKeyG = new y0.a_2(-1720003294, ComposableBodies.lambdaKeyGBody, false);
    public static final y0.a_2 lambdaKeyH = new y0.a_2(-1399199157, ComposableBodies.lambdaKeyHBody, false);
    public static final y0.a_2 lambdaKeyI = new y0.a_2(807023305, ComposableBodies.lambdaKeyIBody, false);
}
