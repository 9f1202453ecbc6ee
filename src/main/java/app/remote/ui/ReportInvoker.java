/*
 * Two-argument composable callback that shows a titled text through
 * AppBarComponents.showTitledText. It passes the captured name, timeout and text style holder in
 * that order.
 */
package app.remote.ui;

import androidx.compose.runtime.Composer;
import app.text.TextStyleHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ReportInvoker implements Function2 {
    public final String name;
    public final long timeout;
    public final TextStyleHolder source;

    public ReportInvoker(String name, long timeout, TextStyleHolder source, int unusedPlaceholder) {
        this.name = name;
        this.timeout = timeout;
        this.source = source;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).getClass();
        // Uses the fixed value 385 here instead of a captured flags field.
        int changed = q0.d_2.e0(385);
        String name = this.name;
        long timeout = this.timeout;
        TextStyleHolder source = this.source;
        AppBarComponents.showTitledText(name, timeout, source, composer, changed);
        return Unit.INSTANCE;
    }
}
