/*
 * Two-argument composable callback that renders either the draft screen or the draft editor from
 * the same captured inputs. Mode 0 calls EditorScreensKt.DraftScreen, and every other mode calls
 * EditorScreensKt.DraftEditor. Both receive, in order, the referral state, the name, the value
 * callback and the done callback, followed by the Composer taken from the first argument.
 */
package app.remote.ui;

import androidx.compose.runtime.Composer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class DualModeInvoker implements Function2 {

    public final int mode;
    public final ReferralUiState source;
    public final String name;
    /**
     * onValue takes one argument and onDone takes none; both are passed through untouched.
     */
    public final Function1 onValue;
    public final Function0 onDone;

    /**
     * mode is the final constructor argument and comes after the other int, so swapping those two
     * ints would pick the wrong screen.
     */
    public DualModeInvoker(ReferralUiState source, String name, Function1 onValue, Function0 onDone, int unused, int mode) {
        this.mode = mode;
        this.source = source;
        this.name = name;
        this.onValue = onValue;
        this.onDone = onDone;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.mode) {
            case 0:
                {
                    Composer composer = (Composer) p1;
                    ((Integer) p2).getClass();
                    int changed = q0.d_2.e0(1);
                    ReferralUiState source = this.source;
                    String name = this.name;
                    Function1 onValue = this.onValue;
                    Function0 onDone = this.onDone;
                    EditorScreensKt.DraftScreen(source, name, onValue, onDone, composer, changed);
                    break;
                }
            default:
                {
                    Composer composer = (Composer) p1;
                    ((Integer) p2).getClass();
                    int changed = q0.d_2.e0(1);
                    ReferralUiState source = this.source;
                    String name = this.name;
                    Function1 onValue = this.onValue;
                    Function0 onDone = this.onDone;
                    EditorScreensKt.DraftEditor(source, name, onValue, onDone, composer, changed);
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
