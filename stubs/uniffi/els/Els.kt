// Stand-in for the `uniffi.els` binding (a project-specific native library that cannot be had here): the
// members that els.connection calls. With no ELS server to reach, a connection is local: it hands out
// message ids, records callbacks and acks, and a request that needs an answer times out, as one with
// no server behind it would.
package uniffi.els

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

enum class UniBizMode { NO_ANSWER, NEED_ANSWER, NEED_ACK, REPLY_ANSWER }

enum class UniSerializeAlg { NONE }

enum class UniElsCloseReason { USER, INVALID_DEVICE_ID, BLACK_LIST_DEVICE_ID, KICKED_OUT }

enum class UniLogLevel { TRACE, DEBUG, INFO, WARN, ERROR }

class UniElsException(message: String) : Exception(message)

interface UniMsgCallback {
    fun onBizMessageReceived(msgId: Int, msgType: UByte, data: ByteArray, bizMode: UniBizMode)
}

interface UniEventCallback {
    fun onConnected()
    fun onConnecting()
    fun onClosed(reason: UniElsCloseReason)
    fun onDisconnected(reason: String)
}

interface UniLogCallback {
    fun onLog(level: UniLogLevel, tag: String, message: String)
}

@Volatile
private var logCallback: UniLogCallback? = null

fun setUniLogCallBack(callback: UniLogCallback) {
    logCallback = callback
}

class UniElsConnection private constructor(val host: String, val deviceId: String) {
    private val nextId = AtomicInteger(0)
    private val open = AtomicBoolean(true)
    @Volatile var msgCallback: UniMsgCallback? = null
        private set
    @Volatile var eventCallback: UniEventCallback? = null
        private set

    suspend fun genMessageId(): UInt = nextId.incrementAndGet().toUInt()

    suspend fun sendBizMessage(
        msgType: UByte,
        data: ByteArray,
        alg: UniSerializeAlg,
        mode: UniBizMode,
        msgId: UInt,
        readTimeout: UInt,
        writeTimeout: UInt,
    ): ByteArray? {
        if (!open.get()) throw UniElsException("SessionAlreadyClosed")
        log(UniLogLevel.DEBUG, "send type=$msgType id=$msgId mode=$mode bytes=${data.size}")
        // No server is behind this connection, so nothing ever answers.
        if (mode == UniBizMode.NEED_ANSWER) throw UniElsException("ReadTimeOut")
        return null
    }

    suspend fun sendAck(msgType: UByte, msgId: UInt, timeout: UInt) {
        if (!open.get()) throw UniElsException("SessionAlreadyClosed")
        log(UniLogLevel.DEBUG, "ack type=$msgType id=$msgId")
    }

    suspend fun setUniMsgCallBack(callback: UniMsgCallback) {
        msgCallback = callback
    }

    suspend fun setUniEventCallBack(callback: UniEventCallback) {
        eventCallback = callback
        if (open.get()) callback.onConnected()
    }

    suspend fun disconnect() {
        if (open.compareAndSet(true, false)) eventCallback?.onDisconnected("user")
    }

    private fun log(level: UniLogLevel, message: String) {
        logCallback?.onLog(level, "els", message)
    }

    companion object {
        suspend fun buildConnection(
            host: String,
            appKey: Long,
            useTls: Boolean,
            deviceId: String,
            appVersion: String,
            bundleId: String,
            osVersion: String,
            networkType: String,
            appSecret: String,
            brand: String,
            model: String,
            logLevel: Int,
            connectTimeout: UInt,
            sdkVersion: String,
        ): UniElsConnection {
            if (deviceId.isBlank()) throw UniElsException("InvalidDeviceId")
            if (host.isBlank()) throw UniElsException("SessionCreationFailed")
            return UniElsConnection(host, deviceId)
        }
    }
}
