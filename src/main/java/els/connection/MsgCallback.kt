/*
 * Dispatches each incoming business message to the listener registered for its type and, depending
 * on the mode, answers or acknowledges it on the session scope. Messages arriving after the
 * session is closed are ignored. The listener runs synchronously on the delivering thread, while
 * sends happen later and their failures are dropped.
 */
package els.connection

import kotlinx.coroutines.launch
import uniffi.els.UniBizMode
import uniffi.els.UniMsgCallback
import uniffi.els.UniSerializeAlg

class MsgCallback(private val owner: ConnectionSession) : UniMsgCallback {

    override fun onBizMessageReceived(
        msgId: Int,
        msgType: UByte,
        data: ByteArray,
        bizMode: UniBizMode,
    ) {
        if (!owner.isOpen.get()) return

        val msgTypeInt = msgType.toInt()
        val elsRequest = ElsRequest(data, msgTypeInt, msgId)

        // 根据 msgType 分发到注册的回调
        val listener = owner.callbacks[msgTypeInt]
        // With no listener for the type the message is dropped entirely, so even NEED_ACK messages
        // get no ack.
        if (listener != null) {
            val reply = listener.onBizMessageReceived(elsRequest)
            when (bizMode) {
                UniBizMode.NEED_ANSWER -> {
                    if (reply != null) {
                        // The reply reuses the incoming type and msgId under REPLY_ANSWER; a null
                        // reply sends nothing.
                        owner.scope.launch {
                            try {
                                owner.connection.sendBizMessage(
                                    msgType,
                                    reply,
                                    UniSerializeAlg.NONE,
                                    UniBizMode.REPLY_ANSWER,
                                    msgId.toUInt(),
                                    5u,
                                    5u
                                )
                            } catch (_: Exception) {
                                // 发送失败静默处理
                            }
                        }
                    }
                }

                UniBizMode.NEED_ACK -> {
                    // Acknowledged whatever the listener returned.
                    owner.scope.launch {
                        try {
                            owner.connection.sendAck(msgType, msgId.toUInt(), 5u)
                        } catch (_: Exception) {
                            // 发送失败静默处理
                        }
                    }
                }

                else -> {}
            }
        }
    }
}
