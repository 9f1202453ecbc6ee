/*
 * Wraps one built connection together with the state its callbacks share: the listener map that
 * ConnectionManager.connect fills and MsgCallback reads, the open flag that disconnect clears, and
 * an IO scope for background sends. createMessage and request block the calling thread through
 * runBlocking.
 */
package els.connection

import app.compat.toConnectionError
import com.alibaba.sdk.android.push.agoo.AgooChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import uniffi.els.UniBizMode
import uniffi.els.UniElsConnection
import uniffi.els.UniElsException
import uniffi.els.UniSerializeAlg

/**
 * 长连接会话（包含连接、回调注册、协程管理）
 */
class ConnectionSession(
    val connection: UniElsConnection,
    config: ConnectionConfig,
    val channel: AgooChannel,
) {
    val callbacks = ConcurrentHashMap<Int, Icon>()
    val isOpen = AtomicBoolean(true)
    /**
     * SupervisorJob keeps one failed child from cancelling the other launched work;
     * ConnectionManager.disconnect cancels the whole scope.
     */
    val scope: CoroutineScope =
        CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * 创建消息（阻塞获取 msgId）
     */
    fun createMessage(msgType: Int, data: ByteArray): ElsRequest {
        val msgId = runBlocking {
            connection.genMessageId().toInt()
        }
        return ElsRequest(data, msgType, msgId)
    }

    /**
     * 发送消息并同步等待回复
     */
    fun request(msg: ElsRequest): ByteArray {
        if (!isOpen.get()) {
            throw ElsException(ErrorCode2.CONNECTION_ALREADY_CLOSED, "Connection is closed")
        }
        return try {
            runBlocking {
                // msgType is narrowed with toUByte, so 300 would go out as 44; a null reply
                // becomes INTERNAL_ERROR, which the catch below does not wrap.
                connection.sendBizMessage(
                    msg.msgType.toUByte(),
                    msg.data,
                    UniSerializeAlg.NONE,
                    UniBizMode.NEED_ANSWER,
                    msg.msgId.toUInt(),
                    5u,
                    5u
                )
            } ?: throw ElsException(ErrorCode2.INTERNAL_ERROR, "Failed to get reply from server")
        } catch (e: UniElsException) {
            throw e.toConnectionError()
        }
    }

}
