package app.remote.ui

/** Texts of the support (help and feedback) dialog. */
internal object SupportDialogTexts {
    /** The dialog's pane title: "help and feedback", the settings row that opens it (a guess). */
    val title: ResourceString = ResourceString(2131690936)
}
