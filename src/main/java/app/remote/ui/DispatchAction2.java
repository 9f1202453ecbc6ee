package app.remote.ui;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Renders one of three composables chosen by kind. payload holds that composable's first argument
 * and must match its type, or the cast in invoke throws.
 */
public final class DispatchAction2 implements Function2 {
    public final int kind;
    public final Function0 secondary;
    public final Function0 primary;
    public final Object payload;
    public final boolean flag;

    /**
     * kind is stored as given. The int named unused is not stored.
     */
    public DispatchAction2(Object payload,
                          boolean flag,
                          Function0 first,
                          Function0 second,
                          int unused,
                          int kind) {
        this.kind = kind;
        this.payload = payload;
        this.flag = flag;
        this.primary = first;
        this.secondary = second;
    }

    /**
     * Fixes kind at 2, which invoke handles in its default branch, so objects built here always
     * render the device row.
     */
    public DispatchAction2(DiscoveredDeviceUi item,
                          Function0 first,
                          Function0 second,
                          boolean enabled,
                          int unused) {
        this.kind = 2;
        this.payload = item;
        this.primary = first;
        this.secondary = second;
        this.flag = enabled;
    }

    @Override public final Object invoke(Object composerArg, Object changedArg) {
        switch (kind) {
            case 0: {
                String message = (String) payload;
                Composer composer = (Composer) composerArg;
                ((Integer) changedArg).intValue();
                // changedArg is unboxed, so it must be a non-null Integer, but its value is
                // dropped. Every branch passes 1 instead.
                int changed = q0.d_2.e0(1);
                AttachmentUiKt.showConfirmDialog(message, flag, primary, secondary, composer, changed);
                break;
            }
            case 1: {
                PublicRelayConsentRequest request = (PublicRelayConsentRequest) payload;
                Composer composer = (Composer) composerArg;
                ((Integer) changedArg).intValue();
                int changed = q0.d_2.e0(1);
                AttachmentUiKt.ConfirmRequestDialog(request, flag, primary, secondary, composer, changed);
                break;
            }
            default: {
                // Any kind other than 0 or 1 lands here. The argument order differs here: flag
                // comes after both functions, not before them.
                DiscoveredDeviceUi item = (DiscoveredDeviceUi) payload;
                Composer composer = (Composer) composerArg;
                ((Integer) changedArg).intValue();
                int changed = q0.d_2.e0(1);
                AccountScreenKt.deviceConnectRow(item, primary, secondary, flag, composer, changed);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
