package els.connection

/** Error codes of the ELS long connection. */
enum class ErrorCode2 {
    CONNECTION_ALREADY_EXISTED,
    CONNECTION_ALREADY_CLOSED,
    CONNECTION_CREATION_FAILED,
    READ_TIMEOUT,
    WRITE_TIMEOUT,
    INTERNAL_ERROR,
}
