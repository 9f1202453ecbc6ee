/*
 * Holds a Huawei app ID that validated() requires to be 6 to 20 digits.
 */
package com.obdavan.remote.controller.reminder

data class ReminderHuaweiConfiguration(val appId: String) {
    fun validated(): ReminderHuaweiConfiguration = apply {
        require(appId.matches(APP_ID_PATTERN)) { "reminder-huawei-configuration-invalid" }
    }

    companion object {
        /**
         * Gives null for blank or invalid input, because runCatching swallows the require failure;
         * "12345" gives null.
         */
        fun resolve(appId: String): ReminderHuaweiConfiguration? =
            appId.takeUnless(String::isBlank)?.let { candidate ->
                runCatching { ReminderHuaweiConfiguration(candidate).validated() }.getOrNull()
            }

        private val APP_ID_PATTERN = Regex("^[0-9]{6,20}$")
    }
}
