package els.connection

/** Close reasons reported to the Agoo channel when the server closes the connection. */
object KeyNames {
    const val CLOSED_BY_USER = 1
    const val INVALID_DEVICE_ID = 2
    const val BLACK_DEVICE_ID = 3
    const val KICKED_OUT = 4
}
