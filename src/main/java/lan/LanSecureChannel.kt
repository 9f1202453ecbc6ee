/*
 * Requires key material of exactly 32 bytes and a grant id of grant_ followed by 36 lowercase hex
 * digits or hyphens, and throws ErrorCodeException otherwise. It then derives separate c2s and s2c
 * keys from the same material.
 */
package lan

import errors.ErrorCodeException
import kotlinx.serialization.json.Json
import java.util.concurrent.atomic.AtomicLong

/** LAN 安全信道：持有按方向派生的信道密钥与发送计数器。 */
class LanSecureChannel(keyMaterial: ByteArray, grantId: String) {
    val keys: LanChannelKeys
    val counter = AtomicLong(0)

    init {
        if (keyMaterial.size != 32 || !grantId.matches(GRANT_ID_PATTERN)) {
            throw ErrorCodeException("lan-channel-frame")
        }
        keys = LanChannelKeys(
            grantId = grantId,
            c2sKey = LanKeyDeriver.deriveKey(grantId, keyMaterial, "c2s"),
            s2cKey = LanKeyDeriver.deriveKey(grantId, keyMaterial, "s2c"),
        )
    }

    override fun toString() = "LanSecureChannel(grant=${keys.grantId})"

    companion object {
        private val GRANT_ID_PATTERN = Regex("^grant_[0-9a-f-]{36}$")
        val ALLOWED_METHODS = setOf("GET", "POST", "PUT", "DELETE", "HEAD")
        /**
         * With explicitNulls = false, null properties are left out when encoding.
         */
        val json = Json { explicitNulls = false }
    }
}
