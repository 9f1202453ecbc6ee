/*
 * Keeps at most one session, under the fixed key "agoo", behind a lazily created process-wide
 * instance. connect detects the network type, builds the connection while holding the instance
 * lock, and wraps it with the caller's listeners in a ConnectionSession. It stores that session
 * before registering the message and event callbacks on the session's scope. disconnect removes
 * the session under the lock, then closes it outside the lock, and getSession returns null until
 * connect runs again.
 */
package els.connection

import android.content.Context
import app.compat.toConnectionError
import com.alibaba.sdk.android.push.agoo.AgooChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import uniffi.els.UniElsConnection
import uniffi.els.setUniLogCallBack

/**
 * 连接管理器（单例）
 */
class ConnectionManager {

    companion object {
        @Volatile
        private var instance: ConnectionManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * inside the lock stops two threads from each creating an instance.
         */
        fun getInstance(): ConnectionManager =
            instance ?: synchronized(this) {
                instance ?: ConnectionManager().also { instance = it }
            }
    }

    private val sessions = LinkedHashMap<String, ConnectionSession>()

    /**
     * 获取当前会话
     */
    fun getSession(): ConnectionSession? = synchronized(this) { sessions["agoo"] }

    /**
     * 创建连接并注册回调
     */
    fun connect(
        context: Context,
        config: ConnectionConfig,
        options: ConnectionOptions,
        channel: AgooChannel,
        listeners: Map<Int, Icon>,
    ) {
        // The whole build runs under the lock, so a concurrent connect waits and then fails the
        // existence check instead of building a second connection.
        synchronized(this) {
            if (sessions.containsKey("agoo")) {
                // Thrown outside the try below, so it reaches the caller as this ElsException
                // rather than through toConnectionError.
                throw ElsException(
                    ErrorCode2.CONNECTION_ALREADY_EXISTED,
                    "Connection 'agoo' already exists."
                )
            }

            // 获取设备信息
            val netWorkType = try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                val network = cm.activeNetwork
                val capabilities = network?.let { cm.getNetworkCapabilities(it) }
                when {
                    capabilities == null -> "unknown"
                    // Checks run in order, so a network reporting both Wi-Fi and cellular
                    // transports is recorded as "wifi"; no active network, other transports or any
                    // exception give "unknown".
                    capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "unknown"
                }
            } catch (_: Exception) {
                "unknown"
            }
            val osVersion = android.os.Build.VERSION.SDK_INT.toString()

            try {
                // 安装日志回调（仅一次）
                if (AppLogger.initialized.compareAndSet(false, true)) {
                    setUniLogCallBack(LogCallback())
                }

                // Blocks the calling thread, still holding the lock, until the builder returns;
                // any failure is converted by toConnectionError below.
                val connection = runBlocking {
                    UniElsConnection.buildConnection(
                        config.host,
                        config.appKey,
                        false,
                        config.deviceId,
                        config.appVersion,
                        config.bundleId,
                        osVersion,
                        netWorkType,
                        config.appSecret,
                        android.os.Build.BRAND,
                        android.os.Build.MODEL,
                        options.logLevel.value,
                        options.connectTimeout.toUInt(),
                        "1.0.0"
                    )
                }

                // 创建 session
                val session = ConnectionSession(connection, config, channel)
                for ((msgType, listener) in listeners) {
                    session.callbacks[msgType] = listener
                }

                sessions["agoo"] = session

                // 注册回调（使用会话自己的协程作用域）
                val s = session.scope
                // Registration is launched asynchronously, so connect can return before the
                // callbacks are set; the session is already stored by then.
                s.launch {
                    connection.setUniMsgCallBack(MsgCallback(session))
                }
                s.launch {
                    connection.setUniEventCallBack(EventCallback(session))
                }

            } catch (e: Exception) {
                throw e.toConnectionError()
            }
        }
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        val s = synchronized(this) {
            sessions.remove("agoo")
        }

        s?.let { session ->
            val scope = session.scope

            // Cleared first so the callbacks and request ignore anything arriving during shutdown;
            // the scope is cancelled in finally even if disconnect throws.
            session.isOpen.set(false)

            // 断开底层连接，最后取消协程作用域
            try {
                runBlocking(Dispatchers.IO) {
                    withContext(NonCancellable) {
                        session.connection.disconnect()
                    }
                }
            } catch (_: Exception) {
                // 忽略断开连接时的异常
            } finally {
                scope.cancel()
            }
        }
    }
}
