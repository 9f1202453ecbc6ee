package app.remote.ui

import com.obdavan.remote.controller.reminder.ReminderCrypto
import com.obdavan.remote.controller.reminder.ReminderEncryptionIdentityV1
import com.obdavan.remote.controller.reminder.ReminderRelayEnvelopeV1

/**
 * Decrypts a relay envelope with the given identity and passphrase (the device id). Every mode
 * uses ReminderCrypto, as ReminderBackgroundSync does.
 */
internal class ReminderDecryptor(
    private val identity: ReminderEncryptionIdentityV1,
    private val passphrase: String?,
    private val mode: Int,
) : (Any?) -> Any? {
    /**
     * The argument must be a ReminderRelayEnvelopeV1. A null or any other value fails the cast.
     */
    override fun invoke(p1: Any?): Any? =
        when (mode) {
            0 ->
                ReminderCrypto.decrypt(
                    p1 as ReminderRelayEnvelopeV1,
                    identity,
                    passphrase,
                )
            else -> {
                ReminderCrypto.decrypt(
                    p1 as ReminderRelayEnvelopeV1,
                    identity,
                    passphrase,
                )
            }
        }
}
