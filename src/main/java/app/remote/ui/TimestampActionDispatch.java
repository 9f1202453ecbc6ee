package app.remote.ui;

import androidx.compose.runtime.Composer;

import app.login.CameraPermissionScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Draws one of seven composables for timestamp, chosen by kind. Kinds from 6 up, and negative
 * kinds, draw WarningIcon.
 */
public final class TimestampActionDispatch implements Function2 {
    public final int kind;
    public final long timestamp;

    /**
     * The int named unused is not stored.
     */
    public TimestampActionDispatch(long timestamp, int unused, int kind) {
        this.kind = kind;
        this.timestamp = timestamp;
    }

    @Override public final Object invoke(Object composerArg, Object changedArg) {
        int kind = this.kind;
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        // changedArg must be a non-null Integer but is ignored. Kinds 1 and 4 pass 1, and all
        // other kinds pass 7.
        switch (kind) {
            case 0: {
                int changed = q0.d_2.e0(7);
                LoginDevicesKt.ColoredSpacer(timestamp, composer, changed);
                break;
            }
            case 1: {
                int changed = q0.d_2.e0(1);
                PaymentSheets.ShowDivider(timestamp, composer, changed);
                break;
            }
            case 2: {
                int changed = q0.d_2.e0(7);
                CameraPermissionScreenKt.ErrorIcon(timestamp, composer, changed);
                break;
            }
            case 3: {
                int changed = q0.d_2.e0(7);
                CameraPermissionScreenKt.SmallTintedIcon(timestamp, composer, changed);
                break;
            }
            case 4: {
                int changed = q0.d_2.e0(1);
                CameraPermissionScreenKt.LargeTintedIcon(timestamp, composer, changed);
                break;
            }
            case 5: {
                int changed = q0.d_2.e0(7);
                CameraPermissionScreenKt.AccentIcon(timestamp, composer, changed);
                break;
            }
            default: {
                int changed = q0.d_2.e0(7);
                CameraPermissionScreenKt.WarningIcon(timestamp, composer, changed);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
