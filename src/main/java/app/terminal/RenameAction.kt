package app.terminal

/** Renames the tab [id] to [name]. */
data class RenameAction(val id: String, val name: String?) : TabAction {
    /**
     * name may be null, which prints as Rename(id=t1, name=null).
     */
    override fun toString(): String = "Rename(id=$id, name=$name)"
}
