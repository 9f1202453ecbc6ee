package app.terminal

/** Replaces the tab [id]; the tab is removed from the tab list. */
data class ReplaceAction(val id: String) : TabAction {
    /**
     * StateUpdate drops this tab from tabs; prints as Replace(id=t1).
     */
    override fun toString(): String = "Replace(id=$id)"
}
