/*
 * Acts as a two-argument composable callback that renders one of two icon composables from a fixed
 * set of captured values. The kind chosen at construction picks the target: 0 treats value as a
 * String label for AppBarComponents.Icon, and any other kind treats it as a StatusIcon for
 * RemoteScreensKt.ImageIcon. In both branches the Compose Composer arrives as the first argument.
 * The stored timestamp and data go along unchanged, while flags has its lowest bit set first.
 */
package app.remote.ui;

import androidx.compose.runtime.Composer;
import app.controller2.Modifier2;
import app.ui.RemoteScreensKt;
import app.ui.StatusIcon;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ConditionalInvoker implements Function2 {

    /**
     * Only 0 is tested, and every other value takes the StatusIcon branch, so value must have the
     * type that kind implies or the cast throws ClassCastException.
     */
    public final int kind;
    public final Object value;
    public final long timestamp;
    public final Modifier2 data;
    public final int flags;

    public ConditionalInvoker(Object value, long timestamp, Modifier2 data, int flags, int kind) {
        this.kind = kind;
        this.value = value;
        this.timestamp = timestamp;
        this.data = data;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.kind) {
            case 0:
                {
                    String text = (String) this.value;
                    Composer composer = (Composer) p1;
                    ((Integer) p2).intValue();
                    int changed = q0.d_2.e0(this.flags | 1);
                    long timestamp = this.timestamp;
                    Modifier2 data = this.data;
                    AppBarComponents.Icon(text, timestamp, data, composer, changed);
                    break;
                }
            default:
                {
                    StatusIcon icon = (StatusIcon) this.value;
                    Composer composer = (Composer) p1;
                    ((Integer) p2).intValue();
                    int changed = q0.d_2.e0(this.flags | 1);
                    long timestamp = this.timestamp;
                    Modifier2 data = this.data;
                    RemoteScreensKt.ImageIcon(icon, timestamp, data, composer, changed);
                    break;
                }
        }
        // Unit is returned in both branches because the rendering is a side effect on the
        // composer.
        return Unit.INSTANCE;
    }
}
