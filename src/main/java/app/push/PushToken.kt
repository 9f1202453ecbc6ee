package app.push

/** A registered push token, by its id. */
data class PushToken(val id: String)
