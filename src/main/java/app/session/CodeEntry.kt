package app.session

/** A recorded close code and the time it was recorded at. */
internal data class Entry(val atMs: Long, val code: BrokerCloseReason)
