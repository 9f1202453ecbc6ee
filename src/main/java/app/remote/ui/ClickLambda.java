/*
 * A no-argument callback that runs the wrapped action only while enabled is false, and returns
 * Unit either way.
 */
package app.remote.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ClickLambda implements Function0 {
    public final int kind;
    public final boolean enabled;
    public final Function0 action;

    public ClickLambda(int kind, Function0 function0, boolean enabled) {
        this.kind = kind;
        this.enabled = enabled;
        this.action = function0;
    }

    @Override
    public final Object invoke() {
        Function0 function0 = this.action;
        boolean hasRemoteHost2 = this.enabled;
        // Both branches behave the same, so kind does not change the outcome. For example, enabled
        // = true makes every call do nothing.
        switch (this.kind) {
            case 0:
                if (!hasRemoteHost2) {
                    function0.invoke();
                }
                return Unit.INSTANCE;
            default:
                if (!hasRemoteHost2) {
                    function0.invoke();
                }
                return Unit.INSTANCE;
        }
    }
}
