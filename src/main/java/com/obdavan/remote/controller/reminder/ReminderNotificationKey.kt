/*
 * Turns an envelope id into a fixed-length notification tag: the id must match ENVELOPE_ID, then
 * its SHA-256 digest is hex-encoded.
 */
package com.obdavan.remote.controller.reminder

import java.security.MessageDigest

/**
 * 把封装号转换成系统通知所需的固定格式键。
 */
internal object ReminderNotificationKey {
    const val ID = 0

    fun tag(envelopeId: String): String {
        require(ENVELOPE_ID.matches(envelopeId)) { "reminder-notification-envelope-id-invalid" }
        val digest = MessageDigest.getInstance("SHA-256").digest(envelopeId.toByteArray(Charsets.UTF_8))
        // The digest gives 64 hex characters; the last 32, the final 16 bytes, are kept.
        return digest.joinToString("") { "%02x".format(it) }.takeLast(32)
    }
}
