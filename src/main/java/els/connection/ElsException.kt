/*
 * Exception carrying an ErrorCode2 alongside the message, with an optional cause; toString shows
 * the code and message but not the cause.
 */
package els.connection

/**
 * ELS 连接服务异常
 */
class ElsException : Exception {

    val errorCode: ErrorCode2

    constructor(errorCode: ErrorCode2, message: String) : super(message) {
        this.errorCode = errorCode
    }

    constructor(errorCode: ErrorCode2, message: String, cause: Exception?) : super(message, cause) {
        this.errorCode = errorCode
    }

    companion object {
        const val DEFAULT_CODE = 0
    }

    override fun toString(): String = "ElsException(errorCode=$errorCode, message=$message)"
}
