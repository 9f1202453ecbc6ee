package app.remote.ui;

import androidx.compose.runtime.internal.ComposableLambda;

public abstract class ControlLambdaHolder {
    public static final ComposableLambda headerLambda;
    public static final ComposableLambda footerLambda;

    static {
        // Two shared lambdas built once when the class loads: the header uses TWO and the footer
        // uses THREE.
        PreviewContentFunction two = PreviewContentFunction.TWO;
        headerLambda = new ComposableLambda(-67445375, two, false);
        PreviewContentFunction three = PreviewContentFunction.THREE;
        footerLambda = new ComposableLambda(-1018789723, three, false);
    }
}
