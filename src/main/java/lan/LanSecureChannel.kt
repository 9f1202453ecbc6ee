package lan

import com.obdavan.remote.controller.reminder.ReminderFunctionDispatcher
import errors.ErrorCodeException
import java.util.concurrent.atomic.AtomicLong

/** LAN 安全信道：持有按方向派生的信道密钥与发送计数器。 */
class LanSecureChannel(sessionKey: ByteArray, grantId: String) {
    private val channelKeys: LanChannelKeys
    /**
     * Starts at zero for each channel instance.
     */
    private val sendCounter = AtomicLong(0)

    init {
        // Needs a 32-byte session key and "grant_" plus 36 hex digits or hyphens; otherwise fails
        // with lan-channel-frame.
        if (sessionKey.size != 32 || !grantId.matches(GRANT_ID_PATTERN)) {
            throw ErrorCodeException("lan-channel-frame")
        }
        channelKeys = LanChannelKeys(
            grantId = grantId,
            c2sKey = LanKeyDeriver.deriveKey(grantId, sessionKey, "c2s"),
            s2cKey = LanKeyDeriver.deriveKey(grantId, sessionKey, "s2c"),
        )
    }

    /**
     * Shows the grant id only, so derived keys never reach logs.
     */
    override fun toString() = "LanSecureChannel(grant=${channelKeys.grantId})"

    companion object {
        private val GRANT_ID_PATTERN = Regex("^grant_[0-9a-f-]{36}$")
        private val ALLOWED_METHODS = setOf("GET", "POST", "PUT", "DELETE", "HEAD")
        private val lazyValue = P3.a_2.F(ReminderFunctionDispatcher(22))
    }
}
