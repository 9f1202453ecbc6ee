package app.remote.ui;

/**
 * Runs the action only when enabled is false; both kinds act the same way.
 */
public final class ClickLambda implements e5.a_2 {
    public final int kind;
    public final boolean enabled;
    public final e5.a_2 action;

    public ClickLambda(int kind, e5.a_2 function0, boolean enabled) {
        this.kind = kind;
        this.enabled = enabled;
        this.action = function0;
    }

    @Override
    public final Object invoke() {
        e5.a_2 function0 = this.action;
        boolean hasRemoteHost2 = this.enabled;
        // kind 0 and every other kind follow identical paths.
        switch (this.kind) {
            case 0:
                if (!hasRemoteHost2) {
                    function0.invoke();
                }
                return R4.A_2.a;
            default:
                if (!hasRemoteHost2) {
                    function0.invoke();
                }
                return R4.A_2.a;
        }
    }
}
