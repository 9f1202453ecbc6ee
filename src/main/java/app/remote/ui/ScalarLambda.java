package app.remote.ui;

public final class ScalarLambda implements e5.Function0 {

    public final int kind;
    public final q0.X_2 source;

    public ScalarLambda(q0.X_2 x2, int i) {
        this.kind = i;
        this.source = x2;
    }

    /**
     * Both kinds read the source again each time invoke runs, so the value is never cached at
     * construction.
     */
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Float.valueOf(this.source.g());
            default:
                return Float.valueOf(this.source.g());
        }
    }
}
