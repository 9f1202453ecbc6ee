package app.remote.session

/** The live session as the drawer's media page shows it: the host's name and whether it runs over the LAN. */
data class SessionInfo(val hostName: String, val lan: Boolean)
