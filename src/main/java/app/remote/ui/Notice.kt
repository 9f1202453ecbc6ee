package app.remote.ui

/** A line of text a list shows when it has no action to offer; [isError] marks a failure. */
internal data class Notice(val text: LabelProvider, val isError: Boolean)
