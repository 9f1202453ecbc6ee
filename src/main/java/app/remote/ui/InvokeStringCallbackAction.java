package app.remote.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Passes the captured text to the callback and discards its result. Every kind value does the
 * same.
 */
public final class InvokeStringCallbackAction implements Function0 {
    public final int kind;
    public final Function1 callback;
    public final String text;

    public InvokeStringCallbackAction(int kind, String text, Function1 callback) {
        this.kind = kind;
        this.callback = callback;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                callback.invoke(text);
                break;
            case 1:
                callback.invoke(text);
                break;
            case 2:
                callback.invoke(text);
                break;
            default:
                callback.invoke(text);
                break;
        }
        return Unit.INSTANCE;
    }
}
