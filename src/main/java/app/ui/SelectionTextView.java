/*
 * TextView that mirrors into Compose state whether any text is selected, and runs a stored action
 * once a copy from the context menu is handled.
 */
package app.ui;

import android.content.Context;
import android.widget.TextView;

public final class SelectionTextView extends TextView {
    public final androidx.compose.runtime.MutableState selectionState;
    public final androidx.compose.runtime.MutableState copyAction;

    public SelectionTextView(Context context, androidx.compose.runtime.MutableState selectionState, androidx.compose.runtime.MutableState copyAction) {
        super(context);
        this.selectionState = selectionState;
        this.copyAction = copyAction;
    }

    @Override
    public final void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        // Only a selection whose ends differ counts, so a bare cursor sets false.
        selectionState.setValue(end != start);
    }

    @Override
    public final boolean onTextContextMenuItem(int id) {
        boolean result = super.onTextContextMenuItem(id);
        // super runs the copy first; the Function0 held in copyAction at this moment then runs.
        if (id == android.R.id.copy) {
            ((kotlin.jvm.functions.Function0) copyAction.getValue()).invoke();
        }
        return result;
    }
}
