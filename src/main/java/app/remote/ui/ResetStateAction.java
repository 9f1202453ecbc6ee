package app.remote.ui;

import android.view.View;
import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.focus.FocusManager;
import androidx.compose.ui.text.input.TextFieldValue;
import androidx.compose.ui.unit.Density;
import kotlin.text.StringsKt;

public final class ResetStateAction implements Function0 {
    public final StateHolder host;
    public final WindowInsets repository;
    public final Density sessionSource;
    public final SyncEngine inputController;
    public final ControllerViewModel controller;
    public final FocusManager focusRequester;
    public final MutableState busy;
    public final MutableState focusRequested;
    public final MutableState editing;
    public final MutableState inputView;
    public final MutableIntState pendingCount;
    public final MutableState draft;

    public ResetStateAction(StateHolder host, WindowInsets repository, Density sessionSource, SyncEngine inputController, ControllerViewModel controller, FocusManager focusRequester, MutableState busy, MutableState focusRequested, MutableState editing, MutableState inputView, MutableIntState pendingCount, MutableState draft) {
        this.host = host;
        this.repository = repository;
        this.sessionSource = sessionSource;
        this.inputController = inputController;
        this.controller = controller;
        this.focusRequester = focusRequester;
        this.busy = busy;
        this.focusRequested = focusRequested;
        this.editing = editing;
        this.inputView = inputView;
        this.pendingCount = pendingCount;
        this.draft = draft;
    }

    @Override
    public final Object invoke() {
        Boolean falseValue = Boolean.FALSE;
        // busy is cleared first on both paths.
        busy.setValue(falseValue);
        boolean booleanValue = (Boolean) focusRequested.getValue();
        if (booleanValue) {
            editing.setValue(Boolean.TRUE);
            View value = (EditorInputView) inputView.getValue();
            if (value != null) {
                value.requestFocus();
            }
            EditorInputView value1 = (EditorInputView) host.state.getValue();
            if (value1 != null) {
                value1.showKeyboard();
            }
        } else {
            // Only a positive count is stored. Zero or a negative value leaves pendingCount
            // unchanged.
            int count = repository.getBottom(sessionSource);
            if (count > 0) {
                pendingCount.setIntValue(count);
            }
            block: {
                // When this draft field is null, nothing is sent or cleared.
                if (TextFieldValues.hasComposition((TextFieldValue) draft.getValue())) {
                    String text = StringsKt.removePrefix(((TextFieldValue) draft.getValue()).getText(), "\u2063");
                    SyncEngine engine = inputController;
                    if (engine != null) {
                        SyncEngineCompanion companion = SyncEngine.Companion;
                        // If the engine accepts the input, only the draft is updated and sendText
                        // is skipped.
                        if (engine.onInput(text, null, false)) {
                            draft.setValue(TextFieldValues.withoutComposition((TextFieldValue) draft.getValue()));
                            break block;
                        }
                    }
                    // Empty text clears the draft without sending. A failed send keeps the draft,
                    // so the text is not lost.
                    if (text.length() == 0 || controller.sendText(text)) {
                        draft.setValue(ControllerScreenKt.createDefaultLayoutResult());
                    }
                }
            }
            // Set to true so the next invoke takes the editing path.
            focusRequested.setValue(Boolean.TRUE);
            editing.setValue(falseValue);
            if (host != null) {
                EditorInputView value = (EditorInputView) host.state.getValue();
                if (value != null) {
                    value.hideKeyboard();
                }
            }
            focusRequester.clearFocus(false);
        }
        return Unit.INSTANCE;
    }
}
