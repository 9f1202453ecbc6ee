package panel

/**
 * The state of a session panel: [activeRequest] is the request it is running, null while idle; its rows stay
 * disabled while one runs. Only this member is read (SessionItemContent); its type is a guess.
 */
data class PanelState(val activeRequest: Any? = null)
