package els.connection

/** Log level handed to the native connection; [value] is its wire number. */
enum class LogLevel(val value: Int) {
    DEBUG(0),
    INFO(1),
    WARN(2),
    ERROR(3),
}
