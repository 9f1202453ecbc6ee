/*
 * Serializable push registration record. validated() checks every field and throws one
 * IllegalArgumentException message for any bad field. When all fields pass, it returns the same
 * instance.
 */
package com.obdavan.remote.controller.reminder

import java.time.Instant

import kotlinx.serialization.Serializable

@Serializable
data class ReminderPushRegistrationV1(
    val schemaVersion: Int = 1,
    val deviceId: String,
    val platform: String = "android",
    val provider: String = "fcm",
    val environment: String = "production",
    val token: String,
    val updatedAt: String,
) {
    fun validated(): ReminderPushRegistrationV1 {
        // FCM tokens must be 32 to 4096 characters with no character code below 33 and none equal
        // to 127. Aliyun tokens must match ALIYUN_DEVICE_ID.
        if (
            schemaVersion != 1 ||
            !DEVICE_ID.matches(deviceId) ||
            platform != "android" ||
            provider !in setOf("fcm", "aliyun") ||
            environment != "production" ||
            when (provider) {
                "fcm" -> token.length !in 32..4096 || token.any { it.code < 33 || it.code == 127 }
                "aliyun" -> !ALIYUN_DEVICE_ID.matches(token)
                else -> true
            }
        ) {
            throw IllegalArgumentException("reminder-push-registration-invalid")
        }
        // updatedAt must parse with Instant.parse. A parse failure is rethrown with the same
        // message, so callers see a single error.
        runCatching { Instant.parse(updatedAt) }.onFailure {
            throw IllegalArgumentException("reminder-push-registration-invalid")
        }
        return this
    }

    companion object {
        /**
         * Requires "device_" followed by 8 to 80 letters, digits, underscores or hyphens.
         */
        private val DEVICE_ID = Regex("^device_[A-Za-z0-9_-]{8,80}$")
        /**
         * Exactly 32 lowercase letters or digits.
         */
        private val ALIYUN_DEVICE_ID = Regex("^[a-z0-9]{32}$")
    }
}
