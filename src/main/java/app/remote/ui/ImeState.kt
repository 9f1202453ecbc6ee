package app.remote.ui

/** The IME mirror's state under the name the input views give it: the sync engine of the remote text field. */
typealias ImeState = SyncEngine
