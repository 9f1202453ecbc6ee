package app.network

/** The server clock's offset from the device clock, in milliseconds; 0 until a trusted Date header moves it. */
internal class ClockOffset {
    @Volatile
    var offset: Long = 0L
}
