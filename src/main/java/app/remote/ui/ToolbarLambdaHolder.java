package app.remote.ui;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ToolbarLambdaHolder {
    public static final ComposableLambda composableLambda;

    static {
        PreviewContentFunction function = PreviewContentFunction.ONE;
        // Built once when the class loads and shared by every use.
        composableLambda = ComposableLambdaKt.composableLambdaInstance(-726691405, false, function);
    }
}
