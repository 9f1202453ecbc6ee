package app.remote.ui;

public abstract class ToolbarLambdaHolder {
    public static final y0.a_2 composableLambda;

    static {
        PreviewContentFunction function = PreviewContentFunction.ONE;
        // Built once when the class loads and shared by every use.
        composableLambda = new y0.a_2(-726691405, function, false);
    }
}
