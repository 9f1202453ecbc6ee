/*
 * Holds public FCM client settings; validated() checks each field against its format pattern and
 * returns the same instance, or throws IllegalArgumentException carrying a short error code at the
 * first failing check.
 */
package com.obdavan.remote.controller.reminder

data class ReminderFcmPublicConfiguration(
    val applicationId: String,
    val apiKey: String,
    val projectId: String,
    val senderId: String
) {
    fun validated(): ReminderFcmPublicConfiguration = apply {
        require(applicationId.matches(APPLICATION_ID_PATTERN)) {
            "reminder-fcm-application-id-invalid"
        }
        require(apiKey.matches(API_KEY_PATTERN)) { "reminder-fcm-api-key-invalid" }
        // Project ID and sender ID share one error code, so the message does not say which of the
        // two failed.
        require(projectId.matches(PROJECT_ID_PATTERN) && senderId.matches(SENDER_ID_PATTERN)) {
            "reminder-fcm-project-invalid"
        }
    }

    private companion object {
        private val APPLICATION_ID_PATTERN = Regex("^1:[0-9]{6,24}:android:[0-9a-f]{8,64}$")
        private val API_KEY_PATTERN = Regex("^AIza[A-Za-z0-9_-]{24,80}$")
        private val PROJECT_ID_PATTERN = Regex("^[a-z][a-z0-9-]{4,62}$")
        private val SENDER_ID_PATTERN = Regex("^[0-9]{6,24}$")
    }
}
