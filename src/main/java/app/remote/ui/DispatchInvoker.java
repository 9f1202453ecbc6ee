/*
 * Two-argument composable callback that lets one class serve four small composables, each taking a
 * single Function0 action. The mode fixed at construction picks which one: 0 is the payment cancel
 * button, 1 the account feedback button, 2 the account scan button, and any other value the readme
 * dialog. The composer comes from the first argument and is handed on unchanged.
 */
package app.remote.ui;

import androidx.compose.runtime.Composer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DispatchInvoker implements Function2 {

    public final int mode;
    public final Function0 action;

    public DispatchInvoker(int unusedPlaceholder, int mode, Function0 action) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int currentMode = this.mode;
        Composer composer = (Composer) p1;
        ((Integer) p2).getClass();
        switch (currentMode) {
            case 0:
                {
                    int changed = q0.d_2.e0(1);
                    Function0 action = this.action;
                    PaymentSheets.ShowCancelButton(action, composer, changed);
                    break;
                }
            case 1:
                {
                    int changed = q0.d_2.e0(1);
                    Function0 action = this.action;
                    AccountScreenKt.drawFeedbackButton(action, composer, changed);
                    break;
                }
            case 2:
                {
                    int changed = q0.d_2.e0(1);
                    Function0 action = this.action;
                    AccountScreenKt.scanButton(action, composer, changed);
                    break;
                }
            default:
                {
                    // This branch passes 7 into e0, where the other three branches pass 1.
                    int changed = q0.d_2.e0(7);
                    Function0 action = this.action;
                    Dialogs.showReadmeDialog(action, composer, changed);
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
