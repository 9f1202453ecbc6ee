package app.remote.ui;

public abstract class ControlLambdaHolder {
    public static final y0.a_2 headerLambda;
    public static final y0.a_2 footerLambda;

    static {
        // Two shared lambdas built once when the class loads: the header uses TWO and the footer
        // uses THREE.
        PreviewContentFunction two = PreviewContentFunction.TWO;
        headerLambda = new y0.a_2(-67445375, two, false);
        PreviewContentFunction three = PreviewContentFunction.THREE;
        footerLambda = new y0.a_2(-1018789723, three, false);
    }
}
