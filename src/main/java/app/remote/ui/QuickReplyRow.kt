/*
 * Draws the controls for the quick-reply preset at index i: a move-up button, a move-down button
 * and a remove button, each labelled with the 1-based position.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.components.IconActionButton
import app.remote.actions.QuickReplyRemoveAction
import com.obdavan.remote.controller.remote.QuickReplyPreset

@Composable internal fun QuickReplyRow(
    i: Int,
    preset: QuickReplyPreset,
    presets: MutableState<List<QuickReplyPreset>>,
) {
    // This button is disabled on the first row, so the top preset cannot move up.
    IconActionButton(
        modifier = Modifier.rememberFormattedText(R.string.controller_quick_reply_move_up, i + 1),
        onClick = remember(i) { QuickReplyMoveAction(presets, i, 0) },
        enabled = i > 0,
    ) {
        Icon(Icons.Default.KeyboardArrowUp, contentDescription = null)
    }
    // This button is disabled on the last row. Its click handler is remembered per index, so it is
    // rebuilt when the row's position changes.
    IconActionButton(
        modifier = Modifier.rememberFormattedText(R.string.controller_quick_reply_move_down, i + 1),
        onClick = remember(i) { QuickReplyMoveAction(presets, i, 1) },
        enabled = i < presets.value.size - 1,
    ) {
        Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
    }
    // Removal is disabled while only one preset remains, so this row never empties the list. Its
    // handler is keyed on the preset rather than the index.
    ActionButton(
        stringResource(R.string.controller_quick_reply_remove, i + 1),
        "close",
        isSelected = false,
        enabled = presets.value.size > 1,
        minSize = 44,
        onClick = remember(preset) { QuickReplyRemoveAction(presets, 3, preset) },
    )
}
