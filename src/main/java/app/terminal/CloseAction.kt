package app.terminal

/** Closes the tab [id]. */
data class CloseAction(val id: String) : TabAction {
    /**
     * Log form, for example Close(id=t1); the tab list loses that id.
     */
    override fun toString(): String = "Close(id=$id)"
}
