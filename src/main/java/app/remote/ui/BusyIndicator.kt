package app.remote.ui

/** The item a list shows in place of its actions while an action runs. */
object BusyIndicator
