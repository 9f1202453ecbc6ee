package app.terminal

import app.remote.ui.LabelProvider

/**
 * StateUpdate derives new states through copy, changing only tabs.
 */
data class TerminalUiState(
    val phase: SessionStatus,
    val screen: TerminalScreenSnapshot?,
    val blockedReason: String?,
    val exitCode: Int?,
    /** Whether the terminal is still running on the remote side. */
    val stillRunningRemotely: Boolean,
    val tabs: List<TerminalTab>,
    val activeId: String?,
    val notice: LabelProvider?,
    val blockedMessage: LabelProvider?,
    val occupant: String?,
    val continuedOn: String?,
)
