/*
 * Replays one of two Compose screens from a stored callback. Kind 0 treats content as a Function1
 * and renders PaymentSheets.ShowTermsText. Any other kind treats it as a Function0 and renders
 * CameraPermissionScreenKt.ScreenContainer. Both pass index | 1 through q0.d_2.e0.
 */
package app.remote.ui;

import androidx.compose.runtime.Composer;
import app.login.CameraPermissionScreenKt;
import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class RetryLambda implements Function2 {
    public final int kind;
    public final Function content;
    public final int index;

    /**
     * content must match kind, because invoke casts it to Function1 for kind 0 and to Function0
     * otherwise. A mismatch fails with ClassCastException when invoke runs, not here.
     */
    public RetryLambda(Function content, int index, int kind) {
        this.kind = kind;
        this.content = content;
        this.index = index;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.kind) {
            case 0: {
                Function1 onClick = (Function1) this.content;
                Composer composer = (Composer) p1;
                ((Number) p2).intValue();
                PaymentSheets.ShowTermsText(onClick, composer, q0.d_2.e0(this.index | 1));
                break;
            }
            default: {
                Function0 onClick = (Function0) this.content;
                Composer composer = (Composer) p1;
                ((Number) p2).intValue();
                CameraPermissionScreenKt.ScreenContainer(onClick, composer, q0.d_2.e0(this.index | 1));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
