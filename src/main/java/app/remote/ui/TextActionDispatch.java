package app.remote.ui;

import androidx.compose.runtime.Composer;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * value and action are typed loosely, and invoke casts them by kind. Each constructor therefore
 * sets the kind that matches the types it stores.
 */
public final class TextActionDispatch implements Function2 {
    public final int kind;
    public final Object value;
    public final boolean enabled;
    public final Function action;
    public final int flags;
    public final boolean visible;
    public final String title;

    /**
     * kind 1 holds a String value and a Function1 action, which are rendered by TitledBlock.
     */
    public TextActionDispatch(String title,
                              String value,
                              boolean enabled,
                              boolean visible,
                              Function1 action,
                              int flags) {
        this.kind = 1;
        this.title = title;
        this.value = value;
        this.enabled = enabled;
        this.visible = visible;
        this.action = action;
        this.flags = flags;
    }

    /**
     * kind 0 holds a Function0 value and a Function0 action, which are rendered by ActionRow. The
     * parameter order differs from the other constructor.
     */
    public TextActionDispatch(String title,
                              boolean enabled,
                              Function0 value,
                              boolean visible,
                              Function0 action,
                              int flags) {
        this.kind = 0;
        this.title = title;
        this.enabled = enabled;
        this.value = value;
        this.visible = visible;
        this.action = action;
        this.flags = flags;
    }

    @Override public final Object invoke(Object composerArg, Object changedArg) {
        switch (kind) {
            case 0: {
                Function0 value = (Function0) this.value;
                Function0 action = (Function0) this.action;
                Composer composer = (Composer) composerArg;
                ((Integer) changedArg).intValue();
                // The low bit is always set: flags 6 gives 7, and flags 7 stays 7. changedArg must
                // be a non-null Integer but is ignored.
                int changed = q0.d_2.e0(flags | 1);
                LoginDevicesKt.ActionRow(title, enabled, value, visible, action, composer, changed);
                break;
            }
            default: {
                String value = (String) this.value;
                Function1 action = (Function1) this.action;
                Composer composer = (Composer) composerArg;
                ((Integer) changedArg).intValue();
                int changed = q0.d_2.e0(flags | 1);
                AccountScreenKt.TitledBlock(title, value, enabled, visible, action, composer, changed);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
