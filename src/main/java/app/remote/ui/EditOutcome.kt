package app.remote.ui

/**
 * What the remote editor does with a field update that the IME sync did not take (TextFieldUpdateHandler): [text]
 * to type on the host, an editor [action] to send (RemoteSession.sendShortcut, e.g. "backspace"), and whether the
 * field goes back to its initial value ([resetState]) once the text was sent.
 */
class EditOutcome(
    val text: String? = null,
    val action: String? = null,
    val resetState: Boolean = false,
)
