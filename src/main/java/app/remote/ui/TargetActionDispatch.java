package app.remote.ui;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Renders target with one of three composables, chosen by kind. Any kind other than 0 or 1 falls
 * through to renderLabel.
 */
public final class TargetActionDispatch implements Function2 {
    public final int kind;
    public final LabelProvider target;

    /**
     * The int named unused is not stored.
     */
    public TargetActionDispatch(LabelProvider target, int unused, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final Object invoke(Object composerArg, Object changedArg) {
        int kind = this.kind;
        // changedArg must be a non-null Integer but its value is dropped, and each branch passes
        // 1.
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        switch (kind) {
            case 0: {
                int changed = q0.d_2.e0(1);
                LoginDevicesKt.TextLine(target, composer, changed);
                break;
            }
            case 1: {
                int changed = q0.d_2.e0(1);
                PaymentSheets.ShowHeader(target, composer, changed);
                break;
            }
            default: {
                int changed = q0.d_2.e0(1);
                AppBarComponents.renderLabel(target, composer, changed);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
