package app.remote.ui

/** Builds the messages the account screen shows (AccountDeletionCoroutine's notices). */
object UiMessage {
    /** The plain string resource [id], without arguments. */
    fun fromResource(id: Int): LabelProvider = ResourceString(id)
}
