package app.terminal

/** One terminal tab, identified by [id]. */
data class TerminalTab(
    val id: String,
    val name: String?,
    val title: String,
    val exited: Boolean,
    val creatorName: String?,
    /** Order of the tab in the host's tab strip. */
    val position: Int,
)
