package com.obdavan.remote.controller.reminder

/** OPPO app key and app secret. */
data class ReminderOppoConfiguration(
    val appKey: String,
    val appSecret: String,
) {
    companion object {
        /** Returns the validated configuration, or null when either field is blank or invalid. */
        fun resolve(appKey: String, appSecret: String): ReminderOppoConfiguration? {
            // Blank fields return null before the pattern checks. The IllegalArgumentException
            // thrown by validated() also becomes null.
            if (listOf(appKey, appSecret).any(String::isBlank)) {
                return null
            }
            return runCatching { ReminderOppoConfiguration(appKey, appSecret).validated() }.getOrNull()
        }
    }

    /**
     * The key must be 6–128 and the secret 8–128 letters, digits, underscores or hyphens.
     */
    fun validated(): ReminderOppoConfiguration {
        require(appKey.matches(Regex("^[A-Za-z0-9_-]{6,128}$"))) {
            "reminder-oppo-configuration-invalid"
        }
        require(appSecret.matches(Regex("^[A-Za-z0-9_-]{8,128}$"))) {
            "reminder-oppo-configuration-invalid"
        }
        return this
    }
}
