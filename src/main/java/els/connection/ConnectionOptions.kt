/*
 * Carries the log level passed to the connection builder; connectTimeout is fixed at 5 and not a
 * constructor parameter, so equality and hashing in practice vary only with logLevel.
 */
package els.connection

/**
 * 可选参数
 */
class ConnectionOptions(
    /** 日志等级，默认 info */
    val logLevel: LogLevel = LogLevel.INFO,
) {
    /** 连接超时，默认 5 */
    val connectTimeout: Int = 5

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectionOptions) return false
        return logLevel == other.logLevel && connectTimeout == other.connectTimeout
    }

    override fun hashCode(): Int = logLevel.hashCode() * 31 + connectTimeout.hashCode()

    override fun toString(): String =
        "ElsConnectionOptions(logLevel=$logLevel, connectTimeout=$connectTimeout)"
}
