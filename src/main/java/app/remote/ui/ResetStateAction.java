package app.remote.ui;

import android.view.View;
import com.obdavan.remote.controller.ControllerViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ResetStateAction implements Function0 {
    public final StateHolder host;
    public final b0.o0_2 repository;
    public final v1.b_2 sessionSource;
    public final SyncEngine inputController;
    public final ControllerViewModel controller;
    public final H0.h_2 focusRequester;
    public final q0.T_2 busy;
    public final q0.T_2 focusRequested;
    public final q0.T_2 editing;
    public final q0.T_2 inputView;
    public final q0.Y_2 pendingCount;
    public final q0.T_2 draft;

    public ResetStateAction(StateHolder host, b0.a_2 repository, v1.b_2 sessionSource, SyncEngine inputController, ControllerViewModel controller, H0.h_2 focusRequester, q0.T_2 busy, q0.T_2 focusRequested, q0.T_2 editing, q0.T_2 inputView, q0.Y_2 pendingCount, q0.T_2 draft) {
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
            int count = repository.b(sessionSource);
            if (count > 0) {
                pendingCount.h(count);
            }
            block: {
                // When this draft field is null, nothing is sent or cleared.
                if (((p1.y_2) draft.getValue()).c != null) {
                    String text = m5.m_2.R0(((p1.y_2) draft.getValue()).a.a, "\u2063");
                    SyncEngine engine = inputController;
                    if (engine != null) {
                        SyncEngineCompanion companion = SyncEngine.Companion;
                        // If the engine accepts the input, only the draft is updated and sendText
                        // is skipped.
                        if (engine.onInput(text, null, false)) {
                            draft.setValue(p1.y_2.a((p1.y_2) draft.getValue(), null, 0L, 3));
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
            H0.h_2.a(focusRequester);
        }
        return Unit.INSTANCE;
    }
}
