package app.remote.ui;

import androidx.compose.runtime.internal.ComposableLambda;

public abstract class ComposableLambdaHolder {
    public static final ComposableLambda composableLambda;

    static {
        ButtonContents contents = ButtonContents.iconButton;
        // Built once when the class loads and shared by every use.
        composableLambda = new ComposableLambda(958665153, contents, false);
    }
}
