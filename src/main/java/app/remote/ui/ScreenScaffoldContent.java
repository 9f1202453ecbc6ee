package app.remote.ui;

import android.content.Context;
import androidx.compose.foundation.layout.FillElement;
import app.account.SessionPlanLimits;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ScreenScaffoldContent implements Function2 {
    public final SessionPlanLimits theme;
    public final int layoutMode;
    public final boolean enabled;
    public final Context context;
    public final boolean compact;
    public final Function1 content;

    public ScreenScaffoldContent(SessionPlanLimits theme, int layoutMode, boolean enabled, Context context, boolean compact, Function1 content) {
        this.theme = theme;
        this.layoutMode = layoutMode;
        this.enabled = enabled;
        this.context = context;
        this.compact = compact;
        this.content = content;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        q0.o_2 composer = (q0.o_2) o;
        // When the low two bits of the second argument equal 2 and composer.F() is true, content
        // is not built and composer.T() runs instead.
        if ((((Number) o1).intValue() & 3) == 2 && composer.F()) {
            composer.T();
        } else {
            FillElement fill = androidx.compose.foundation.layout.d_2.a;
            boolean compact = this.compact;
            Function1 content = this.content;
            SessionPlanLimits theme = this.theme;
            int layoutMode = this.layoutMode;
            boolean enabled = this.enabled;
            Context context = this.context;
            // The six captured values go into a new DrawerTrackLambda each time this branch runs.
            AppBarComponents.BoxWithContent(fill, y0.f.b(-1497496831, new DrawerTrackLambda(theme, layoutMode, enabled, context, compact, content), composer), composer, 54);
        }
        return Unit.INSTANCE;
    }
}
