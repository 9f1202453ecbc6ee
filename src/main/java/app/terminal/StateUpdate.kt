/*
 * Applies a tab action to a UI state, returning a copy in which only the tab list is renamed or
 * filtered.
 */
package app.terminal

class StateUpdate(val action: TabAction) : (TerminalUiState) -> TerminalUiState {
    /**
     * Close and replace both drop every tab with a matching id.
     */
    override fun invoke(s: TerminalUiState): TerminalUiState = when (action) {
        is RenameAction -> s.copy(tabs = s.tabs.map { t -> if (t.id == action.id) t.copy(name = action.name) else t })
        is CloseAction -> s.copy(tabs = s.tabs.filterNot { it.id == action.id })
        else -> s.copy(tabs = s.tabs.filterNot { it.id == (action as ReplaceAction).id })
    }
}
