package app.remote.ui;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Renders showPlaceholder with the stored values in field order. The final constructor int is not
 * stored.
 */
public final class WidgetRenderAction implements Function2 {
    public final RemoteLastFramePlaceholder host;
    public final C0.q_2 etRefCode;
    public final boolean enabled;
    public final float tvButtonStyle;
    public final int count;

    public WidgetRenderAction(RemoteLastFramePlaceholder host,
                              float tvButtonStyle,
                              boolean enabled,
                              int count,
                              C0.q_2 etRefCode,
                              int unused) {
        this.host = host;
        this.tvButtonStyle = tvButtonStyle;
        this.enabled = enabled;
        this.count = count;
        this.etRefCode = etRefCode;
    }

    @Override public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        // The fixed value 24577 is passed on every call. changedArg must be a non-null Integer, or
        // unboxing throws, but its value is ignored.
        int changed = q0.d_2.e0(24577);
        AttachmentUiKt.showPlaceholder(host, tvButtonStyle, enabled, count, etRefCode, composer, changed);
        return Unit.INSTANCE;
    }
}
