/*
 * Routes library log lines, formatted as "[tag] message", to the matching AppLogger level,
 * ignoring other levels and swallowing any Throwable so logging never throws back to its caller.
 */
package els.connection

import uniffi.els.UniLogCallback
import uniffi.els.UniLogLevel

/**
 * 日志回调实现
 */
class LogCallback : UniLogCallback {

    override fun onLog(level: UniLogLevel, tag: String, message: String) {
        try {
            val formatted = "[$tag] $message"
            when (level) {
                UniLogLevel.DEBUG -> AppLogger.logger.d(formatted)
                UniLogLevel.INFO -> AppLogger.logger.i(formatted)
                UniLogLevel.WARN -> AppLogger.logger.w(formatted)
                UniLogLevel.ERROR -> AppLogger.logger.e(formatted)
                else -> {}
            }
        } catch (_: Throwable) {
            // 忽略日志回调异常
        }
    }
}
