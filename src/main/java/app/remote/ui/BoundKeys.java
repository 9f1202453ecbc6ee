package app.remote.ui;

public abstract class BoundKeys {
    public static final y0.a_2 boundAction;

    static {
        ButtonContents textButtonFirst = ButtonContents.textButtonFirst;
        // Built once, so every reader shares the same wrapper instance.
        boundAction = new y0.a_2(1660525915, textButtonFirst, false);
    }
}
