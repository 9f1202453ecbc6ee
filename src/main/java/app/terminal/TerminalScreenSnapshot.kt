package app.terminal

/**
 * Full screen snapshot: the visible [lines], the [scrollback], the cursor, and
 * [scrollbackDropped], the number of scrollback lines left out.
 */
data class TerminalScreenSnapshot(
    val cols: Int,
    val rows: Int,
    val lines: List<TerminalRun>,
    val scrollback: List<TerminalRun>,
    val cursorX: Int,
    val cursorY: Int,
    val cursorVisible: Boolean,
    val scrollbackDropped: Int,
)
