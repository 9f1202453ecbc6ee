package app.terminal

/** Switches to the tab [id]. */
data class SwitchAction(val id: String) : TabAction {
    /**
     * Log form, for example Switch(id=t1), shorter than the class name.
     */
    override fun toString(): String = "Switch(id=$id)"
}
