/*
 * Renders the scrollable command book sheet as a composable lambda over ColumnScope. It shows a
 * header with a save chip, a hint, up to ten recent commands for the current host with a clear
 * action, the global snippets with move-up and delete controls, and extra context commands.
 * Tapping any command row passes its text to onSelect. Every edit is a CommandBookAction sharing
 * changeCount, so the store changes through update and the counter is bumped after a successful
 * change. The lists are fixed constructor values, so the rows reflect an edit only once a new
 * instance is built with fresh lists.
 */
package app.ui

import com.obdavan.remote.controller.R
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.TerminalScreen.ActionButton
import app.ui.TerminalScreen.Caption
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore

internal class CommandSheetContent(
    private val context: Context,
    private val history: List<String>,
    private val controller: TerminalCommandBookStore?,
    private val hostId: String,
    private val favorites: List<String>,
    private val otherItems: List<String>,
    private val inputText: String,
    private val changeCount: MutableState<Int>,
    private val onSelect: Function1<String, Unit>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Height is capped at 520dp, and longer content scrolls inside the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    context.getString(R.string.command_memory_command_book),
                    modifier = Modifier.weight(1f),
                    color = ThemeColors.terminalText,
                    fontSize = 17.sp,
                )
                // The typed command can be saved only if it is valid and not yet a global snippet
                val canSave = if (controller != null) {
                    // filterCommand returns null for input it rejects, which disables the chip.
                    // Duplicates are checked against the normalized form.
                    val command = TerminalCommandBookStore.filterCommand(inputText)
                    command != null && !favorites.contains(command)
                } else {
                    false
                }
                // Keyed on controller and inputText, so the action is rebuilt whenever the typed
                // text changes. It stores the normalized command and falls back to the raw text
                // only when filterCommand rejects it; in that case canSave keeps the button
                // disabled.
                val saveAction = remember(controller, inputText) { CommandBookAction(controller, TerminalCommandBookStore.filterCommand(inputText) ?: inputText, changeCount, 0) }
                TextButton(onClick = saveAction, enabled = canSave) {
                    Text(
                        context.getString(R.string.command_memory_quick_run),
                        color = if (canSave) ThemeColors.keyBarHighlight else ThemeColors.keyBarText,
                    )
                }
            }
            Text(
                context.getString(R.string.command_memory_tap_hint),
                color = ThemeColors.keyBarText,
                fontSize = 12.sp,
            )
            if (history.isNotEmpty()) {
                // Action 1 removes the whole history entry for hostId, not a single command.
                val clearAction = remember(controller, hostId) { CommandBookAction(controller, hostId, changeCount, 1) }
                Caption(
                    context.getString(R.string.command_memory_recent_memory),
                    context.getString(R.string.command_alias_clear),
                    clearAction,
                )
                // Only the first ten entries are shown, in the list's own order.
                for (cmd in history.take(10)) {
                    ActionButton(cmd, onSelect)
                }
            }
            if (controller != null) {
                Caption(context.getString(R.string.command_memory_global_snippets_title), null, {})
                // Unlike the context section, the snippet section stays visible when empty and
                // shows a message instead.
                if (favorites.isEmpty()) {
                    Text(
                        context.getString(R.string.command_memory_no_global_snippets),
                        color = ThemeColors.keyBarText,
                        fontSize = 13.sp,
                    )
                }
                favorites.forEachIndexed { i, cmd2 ->
                    // The first snippet cannot move further up
                    val moveUpAction = if (i > 0) {
                        // remember is keyed by the snippet text, so after a reorder each row gets
                        // an action for its new text. Example: favorites [a, b] gives a only a
                        // delete action, while b gets both move-up (action 2) and delete (action
                        // 3).
                        remember(controller, cmd2) { CommandBookAction(controller, cmd2, changeCount, 2) }
                    } else {
                        null
                    }
                    val deleteAction = remember(controller, cmd2) { CommandBookAction(controller, cmd2, changeCount, 3) }
                    ActionButton(cmd2, onSelect, moveUpAction, deleteAction)
                }
            }
            // This section is left out entirely when otherItems is empty.
            if (otherItems.isNotEmpty()) {
                Caption(context.getString(R.string.command_memory_context_commands), null, {})
                for (cmd3 in otherItems) {
                    ActionButton(cmd3, onSelect)
                }
            }
        }
    }

}
