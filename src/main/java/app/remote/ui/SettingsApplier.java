/*
 * Two-argument composable callback that renders grouped settings sections by passing all ten
 * captured values to AppBarComponents.renderGroupedSections. The Composer from the first argument
 * and the changed value go between onTap and mode, matching that method's parameter order.
 */
package app.remote.ui;

import androidx.compose.runtime.Composer;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SettingsApplier implements Function2 {

    /**
     * items and payload are forwarded as the same references, without being read here.
     */
    public final List items;
    public final Object payload;
    public final boolean enabled;
    public final Function1 onChange;
    public final int count;
    public final boolean active;
    public final boolean visible;
    public final Function1 onTap;
    public final int styleCode;
    public final int mode;

    public SettingsApplier(List items, Object payload, boolean enabled, Function1 onChange, int count, boolean active, boolean visible, Function1 onTap, int styleCode, int mode) {
        this.items = items;
        this.payload = payload;
        this.enabled = enabled;
        this.onChange = onChange;
        this.count = count;
        this.active = active;
        this.visible = visible;
        this.onTap = onTap;
        this.styleCode = styleCode;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).getClass();
        // styleCode gets its lowest bit set before going to e0; for example, 4 becomes 5 and 5
        // stays 5.
        int changed = q0.d_2.e0(this.styleCode | 1);
        AppBarComponents.renderGroupedSections(this.items, this.payload, this.enabled, this.onChange, this.count, this.active, this.visible, this.onTap, composer, changed, this.mode);
        return Unit.INSTANCE;
    }
}
