/*
 * Hides the soft keyboard of the EditorInputView held in controllerRef's state, if there is one.
 * It then clears focus without forcing it and runs nextAction. Both mode branches run this same
 * sequence.
 */
package app.remote.ui;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import androidx.compose.ui.focus.FocusManager;

public final class ReleaseAndInvokeAction implements Function0 {
    public final int mode;
    public final StateHolder controllerRef;
    public final FocusManager disposable;
    public final Function0 nextAction;

    public ReleaseAndInvokeAction(StateHolder controllerRef, FocusManager disposable, Function0 nextAction, int mode) {
        this.mode = mode;
        this.controllerRef = controllerRef;
        this.disposable = disposable;
        this.nextAction = nextAction;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // controllerRef may be null, and its state may hold null; either case skips hiding
                // the keyboard. Focus is still cleared and nextAction still runs. The false
                // argument is FocusManager.clearFocus's force parameter. The order is always
                // keyboard, then focus, then nextAction.
                if (this.controllerRef != null) {
                    EditorInputView editorInputView = (EditorInputView) this.controllerRef.state.getValue();
                    if (editorInputView != null) {
                        editorInputView.hideKeyboard();
                    }
                }
                this.disposable.clearFocus(false);
                this.nextAction.invoke();
                return Unit.INSTANCE;
            default:
                if (this.controllerRef != null) {
                    EditorInputView editorInputView2 = (EditorInputView) this.controllerRef.state.getValue();
                    if (editorInputView2 != null) {
                        editorInputView2.hideKeyboard();
                    }
                }
                this.disposable.clearFocus(false);
                this.nextAction.invoke();
                return Unit.INSTANCE;
        }
    }
}
