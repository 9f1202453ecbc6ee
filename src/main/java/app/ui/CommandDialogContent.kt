/*
 * Draws the command input for the add or edit dialog: a rounded single-line field bound to
 * textState, a placeholder under it while it is empty, and a tip below whose wording and color
 * follow isEditMode. The field writes every keystroke back into textState, so the caller owns the
 * text, and the placeholder check re-runs on each recomposition.
 */
package app.ui

import com.obdavan.remote.controller.R
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.terminal.TerminalTab

@Composable
internal fun ColumnScope.CommandDialogContent(
    isEditMode: Boolean,
    context: Context,
    host: TerminalTab,
    textState: MutableState<String>,
    index: Int,
) {
    run {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Box stacks its children, so the placeholder Text sits beneath the text field at the
            // same start-center position instead of taking its own row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .background(ThemeColors.fieldBackground, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Placeholder shown while the input is empty
                if (textState.value.isEmpty()) {
                    // Uses the tab name when it is non-null and non-empty; otherwise it falls back
                    // to a numbered label built from index + 1, so index 0 shows 1.
                    Text(
                        host.name.orEmpty().ifEmpty { context.getString(R.string.command_memory_history_list_item, index + 1) },
                        color = ThemeColors.keyBarText,
                        fontSize = 15.sp,
                        maxLines = 1,
                    )
                }
                // The field has no visible label, so the content description gives accessibility
                // services one.
                BasicTextField(
                    textState.value,
                    { textState.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = context.getString(R.string.command_memory_input_label) },
                    textStyle = TextStyle(color = ThemeColors.terminalText, fontSize = 15.sp),
                    singleLine = true,
                )
            }
            // Add mode shows its tip in the highlight color, and edit mode uses the plain key-bar
            // color.
            Text(
                if (!isEditMode) context.getString(R.string.command_memory_add_tip) else context.getString(R.string.command_memory_edit_tip),
                color = if (isEditMode) ThemeColors.keyBarText else ThemeColors.keyBarHighlight,
                fontSize = 12.sp,
            )
        }
    }
}
