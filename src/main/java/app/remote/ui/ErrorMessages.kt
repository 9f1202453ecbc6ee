/*
 * Turns a throwable into a short user-facing message that starts with the caller's prefix, after
 * logging the raw class name and message as a warning. An exact code in the exception message wins
 * first, then a guess from the exception type, and with neither the bare prefix is returned; a
 * null throwable logs "null" and yields just the prefix.
 */
package app.remote.ui

import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException

internal object ErrorMessages {
    /**
     * Keys must equal the whole trimmed exception message, and several codes share one text.
     */
    val knownErrors = mapOf(
        "timeout" to "响应超时，请重试",
        "request-timeout" to "响应超时，请重试",
        "network-unavailable" to "网络不可用，请检查网络",
        "host-unavailable" to "电脑当前不在线",
        "host-offline" to "电脑当前不在线",
        "authorization-denied" to "电脑端未授权",
        "session-expired" to "会话已过期，请重新连接",
        "grant-expired" to "会话已过期，请重新连接",
        "account-unavailable" to "账号服务暂时不可用",
        "account-required" to "请先登录",
        "pairing-rejected" to "电脑端拒绝了配对",
        "pairing-expired" to "配对码已过期，请重新获取",
        "pairing-code-invalid" to "配对码不正确",
        "source-unavailable" to "所选画面已不可用",
        "permission-denied" to "缺少必要的系统权限",
        "secure-storage-unavailable" to "本机安全存储暂时不可用",
    )

    fun formatUserError(prefix: String, e: Throwable?): String {
        val detail = e?.let { "${it::class.java.simpleName}: ${it.message ?: ""}" } ?: "null"
        // runCatching keeps a logging failure from stopping the formatting that follows.
        runCatching { Log.w("CodowUserError", "$prefix | $detail") }
        val message = e?.message?.trim()
        val known = message?.let { knownErrors[it] }
        if (known != null) return "$prefix：$known"
        // Order matters: SocketTimeoutException, UnknownHostException, ConnectException and
        // SSLException all extend IOException, so they must be tested before it. An IOException
        // whose message is " timeout " never reaches here, because its trimmed message already
        // matched above.
        val guess = when (e) {
            is SocketTimeoutException, is TimeoutException -> "网络响应超时，请重试"
            is UnknownHostException -> "无法连接服务器，请检查网络"
            is ConnectException -> "无法建立连接，请检查网络"
            is SSLException -> "无法建立安全连接"
            is SecurityException -> "缺少必要的系统权限"
            is IOException -> "网络连接中断，请重试"
            else -> null
        }
        return if (guess != null) "$prefix：$guess" else prefix
    }
}
