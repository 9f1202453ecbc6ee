package app.remote.ui;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ListItemRenderAction implements Function2 {
    public final int flags;
    public final String title;
    public final Function2 trailing;
    public final boolean enabled;
    public final Function1 onClick;
    public final boolean visible;
    public final int iconRes;
    public final int mask;
    public final String description;
    public final String subtitle;

    /**
     * Arguments are forwarded to InputField in this same order. composer and the changed value are
     * inserted before mask.
     */
    public ListItemRenderAction(String title,
                                Function1 onClick,
                                String subtitle,
                                boolean enabled,
                                int iconRes,
                                boolean visible,
                                String description,
                                Function2 trailing,
                                int flags,
                                int mask) {
        this.title = title;
        this.onClick = onClick;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.iconRes = iconRes;
        this.visible = visible;
        this.description = description;
        this.trailing = trailing;
        this.flags = flags;
        this.mask = mask;
    }

    @Override public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        // The low bit is forced on, so flags 4 gives 5. changedArg must be a non-null Integer but
        // is ignored, and mask passes through unchanged.
        int changed = q0.d_2.e0(flags | 1);
        LoginDevicesKt.InputField(title, onClick, subtitle, enabled, iconRes, visible,
                description, trailing, composer, changed, mask);
        return Unit.INSTANCE;
    }
}
