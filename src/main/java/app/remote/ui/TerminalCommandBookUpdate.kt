package app.remote.ui

import com.obdavan.remote.controller.terminal.TerminalCommandBookData
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore

/**
 * Moves the command extracted from [command] to the head of the list kept under [itemKey],
 * keeping at most 30 commands per item and 50 items. Returns null when no command can be
 * extracted, [attestedCommand] matches the sensitive pattern, or the item key is blank or
 * longer than 128 characters.
 */
internal fun terminalCommandBookUpdate(
    data: TerminalCommandBookData,
    command: String,
    attestedCommand: String,
    itemKey: String,
): TerminalCommandBookData? {
    val trusted = TerminalCommandBookStore.filterCommand(command) ?: return null
    // filterCommand refuses what matches the store's sensitive pattern.
    if (TerminalCommandBookStore.filterCommand(attestedCommand) == null || itemKey.isBlank() || itemKey.length > 128) {
        return null
    }
    // Moves the command to the front without duplicating it, so [a, b, c] plus b gives [b, a, c].
    val commands = (listOf(trusted) + data.history[itemKey].orEmpty().filter { it != trusted })
        .take(30)
    // Removing the key first makes the later re-add land last in map order, marking this item as
    // the most recent.
    var bounded = data.history - itemKey
    // Keep the 49 most recent other items so the updated one makes at most 50.
    if (bounded.size >= 50) {
        // With 60 other items, this drops the first 11 and keeps the last 49.
        bounded = bounded.entries
            .drop(bounded.size - 49)
            .associateBy({ it.key }, { it.value })
    }
    return data.copy(history = bounded + (itemKey to commands))
}
