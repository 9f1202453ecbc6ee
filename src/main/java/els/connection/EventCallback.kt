/*
 * Forwards connection state events to the session's channel, dropping each one once the session's
 * isOpen flag is false.
 */
package els.connection

import uniffi.els.UniElsCloseReason
import uniffi.els.UniEventCallback

class EventCallback(private val owner: ConnectionSession) : UniEventCallback {

    override fun onConnected() {
        if (!owner.isOpen.get()) return
        owner.channel.onConnected()
    }

    override fun onConnecting() {
        if (!owner.isOpen.get()) return
        owner.channel.onConnecting()
    }

    override fun onClosed(reason: UniElsCloseReason) {
        if (!owner.isOpen.get()) return
        val closeReason = when (reason) {
            UniElsCloseReason.USER -> KeyNames.CLOSED_BY_USER
            UniElsCloseReason.INVALID_DEVICE_ID -> KeyNames.INVALID_DEVICE_ID
            UniElsCloseReason.BLACK_LIST_DEVICE_ID -> KeyNames.BLACK_DEVICE_ID
            UniElsCloseReason.KICKED_OUT -> KeyNames.KICKED_OUT
        }
        // The manager's stored session is torn down first, which clears isOpen, and only then does
        // the channel receive the mapped close reason.
        ConnectionManager.getInstance().disconnect()
        owner.channel.onClosed(closeReason)
    }

    override fun onDisconnected(reason: String) {
        if (!owner.isOpen.get()) return
        owner.channel.onDisconnected(reason)
    }
}
