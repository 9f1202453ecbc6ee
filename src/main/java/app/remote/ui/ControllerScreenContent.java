package app.remote.ui;

import com.obdavan.remote.controller.ControllerViewModel;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Composable wrapper that forwards every captured value unchanged to MediaPanelContent.
 */
public final class ControllerScreenContent implements Function2 {
    public final List items;
    public final ControllerViewModel controller;
    public final float spacing;
    public final boolean compact;
    public final RemoteImageActions layoutPolicy;
    public final long durationMillis;
    public final float insetDp;
    public final List actions;
    public final String title;
    public final Function1 onSelect;
    public final Function0 onDismiss;
    public final Function0 onRetry;
    public final Function1 onChange;

    public ControllerScreenContent(List items, ControllerViewModel controller, float spacing, boolean compact, RemoteImageActions layoutPolicy, long durationMillis, float insetDp, List actions, String title, Function1 onSelect, Function0 onDismiss, Function0 onRetry, Function1 onChange, int mask) {
        this.items = items;
        this.controller = controller;
        this.spacing = spacing;
        this.compact = compact;
        this.layoutPolicy = layoutPolicy;
        this.durationMillis = durationMillis;
        this.insetDp = insetDp;
        this.actions = actions;
        this.title = title;
        this.onSelect = onSelect;
        this.onDismiss = onDismiss;
        this.onRetry = onRetry;
        this.onChange = onChange;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        q0.o_2 composer = (q0.o_2) o;
        ((Integer) o1).getClass();
        // The incoming Integer is only null-checked. The key passed on is a fixed constant, not
        // derived from it.
        int key = q0.d_2.e0(805306369);
        // Argument order must match MediaPanelContent. onSelect and onChange are both Function1,
        // and onDismiss and onRetry are both Function0, so a swap still compiles.
        ControllerScreenKt.MediaPanelContent(items, controller, spacing, compact, layoutPolicy, durationMillis, insetDp, actions, title, onSelect, onDismiss, onRetry, onChange, composer, key);
        return Unit.INSTANCE;
    }
}
