/*
 * Passes one ComposableLambda to one of four slot composables, chosen by mode:
 * ProvideDisplayLanguage for 0, SlotContainer for 1, PermissionColumn for 2, and HeaderBox for any
 * other value.
 */
package app.remote.ui;

import app.login.CameraPermissionScreenKt;
import app.core.functions.Function2;
import app.core.types.Unit;
import app.runtime.ChangedFlags;
import app.runtime.Composer;
import app.runtime.composable.ComposableLambda;

public final class KeyPressLambda implements Function2 {
    public final int mode;
    public final ComposableLambda state;

    public KeyPressLambda(ComposableLambda state, int flags, int mode) {
        this.state = state;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int n;
        Composer composer = (Composer) obj;

        switch (this.mode) {
            case 0:
                // Each branch derives its flags from its own constant: 49 for
                // ProvideDisplayLanguage and 7 for the other three. Keep each constant with its
                // callee if the branches are reordered. The second invoke argument is ignored.
                n = ChangedFlags.of(49);
                AttachmentUiKt.ProvideDisplayLanguage(this.state, composer, n);
                return Unit.INSTANCE;
            case 1:
                n = ChangedFlags.of(7);
                LoginDevicesKt.SlotContainer(this.state, composer, n);
                return Unit.INSTANCE;
            case 2:
                n = ChangedFlags.of(7);
                CameraPermissionScreenKt.PermissionColumn(this.state, composer, n);
                return Unit.INSTANCE;
            default:
                n = ChangedFlags.of(7);
                CameraPermissionScreenKt.HeaderBox(this.state, composer, n);
                return Unit.INSTANCE;
        }
    }
}
