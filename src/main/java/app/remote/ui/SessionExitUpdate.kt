package app.remote.ui

import kotlin.jvm.internal.Ref

/**
 * Builds the next SessionState from the live session. The snapshot and exitCode are always
 * replaced.
 */
class SessionExitUpdate(
    private val session: TerminalSession,
    private val exited: Boolean,
    private val exitCode: Int?,
    private val targetId: Ref.ObjectRef<Any?>,
) : (SessionState) -> SessionState {
    override fun invoke(state: SessionState): SessionState {
        var entries = state.entries
        val buffer = session.buffer
        // Immutable copy of the live terminal buffer
        val snapshot = TerminalSnapshot(
            buffer.columns,
            buffer.rows,
            buffer.lines.toList(),
            buffer.scrollback.toList(),
            buffer.cursorRow,
            buffer.cursorColumn,
            buffer.scrollOffset,
            buffer.title,
        )
        // If the session has not exited, the existing phase is kept.
        val phase = if (exited) SessionPhase.EXITED else state.phase
        // On exit, only the entry whose id equals targetId loses its progress. Otherwise entries
        // pass through unchanged.
        if (exited) {
            entries = entries.map { entry ->
                if (entry.id == targetId.element) entry.copy(progress = null) else entry
            }
        }
        return state.copy(
            phase = phase,
            snapshot = snapshot,
            exitCode = exitCode,
            running = !exited,
            entries = entries,
        )
    }
}
