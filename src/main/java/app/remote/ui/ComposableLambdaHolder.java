package app.remote.ui;

public abstract class ComposableLambdaHolder {
    public static final y0.a_2 composableLambda;

    static {
        ButtonContents contents = ButtonContents.iconButton;
        // Built once when the class loads and shared by every use.
        composableLambda = new y0.a_2(958665153, contents, false);
    }
}
