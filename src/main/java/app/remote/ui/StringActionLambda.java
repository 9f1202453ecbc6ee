/*
 * Renders a labeled toggle. Mode 0 calls AppBarComponents.CheckboxItem with a one-argument toggle
 * callback. Any other mode calls CameraPermissionScreenKt.ToggleButton with a no-argument click
 * callback. Both calls receive the same text, flag, enabled and index values.
 */
package app.remote.ui;

import app.login.CameraPermissionScreenKt;
import app.core.functions.Function0;
import app.core.functions.Function1;
import app.core.functions.Function2;
import app.core.types.Lazy;
import app.core.types.Unit;
import app.runtime.ChangedFlags;
import app.runtime.Composer;

public final class StringActionLambda implements Function2 {
    public final int mode;
    public final String text;
    public final boolean flag;
    /**
     * callback is declared as Lazy but is cast to Function1 in mode 0 and to Function0 otherwise.
     * The caller must therefore match the callback type to the mode, or the cast fails.
     */
    public final Lazy callback;
    public final boolean enabled;
    public final int count;
    public final int index;

    public StringActionLambda(String text, boolean flag, Lazy callback, boolean enabled, int count, int index, int mode) {
        this.text = text;
        this.flag = flag;
        this.callback = callback;
        this.enabled = enabled;
        this.count = count;
        this.index = index;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        switch (this.mode) {
            case 0: {
                Function1 onToggle = (Function1) this.callback;
                // count is ORed with 1 before ChangedFlags.of, so 2 becomes 3, and index is passed
                // unchanged as the last argument.
                int n2 = ChangedFlags.of(this.count | 1);
                AppBarComponents.CheckboxItem(this.text, this.flag, onToggle, this.enabled, composer, n2, this.index);
                return Unit.INSTANCE;
            }
            default: {
                Function0 onClick = (Function0) this.callback;
                int n3 = ChangedFlags.of(this.count | 1);
                CameraPermissionScreenKt.ToggleButton(this.text, this.flag, onClick, this.enabled, composer, n3, this.index);
                return Unit.INSTANCE;
            }
        }
    }
}
