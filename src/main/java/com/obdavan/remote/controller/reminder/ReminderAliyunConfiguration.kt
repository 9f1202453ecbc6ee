/*
 * Builds and checks push credentials: resolve returns null when every input is blank, otherwise
 * requires both main values, passes the channel values to their own resolve functions and
 * validates the assembled result.
 */
package com.obdavan.remote.controller.reminder

data class ReminderAliyunConfiguration(
    val appKey: String,
    val appSecret: String,
    val oppo: ReminderOppoConfiguration?,
    val huawei: ReminderHuaweiConfiguration? = null,
) {
    fun validated(): ReminderAliyunConfiguration {
        // The key must be 6 to 20 digits only; for example 123456 passes, while 12345 or 12a456
        // fails.
        require(appKey.matches(Regex("^[0-9]{6,20}$"))) { "reminder-aliyun-app-key-invalid" }
        require(appSecret.matches(Regex("^[A-Za-z0-9_-]{16,128}$"))) { "reminder-aliyun-app-secret-invalid" }
        oppo?.validated()
        huawei?.validated()
        return this
    }

    companion object {
        fun resolve(
            appKey: String,
            appSecret: String,
            oppoAppKey: String,
            oppoAppSecret: String,
            huaweiAppId: String = "",
        ): ReminderAliyunConfiguration? {
            val aliyunValues = listOf(appKey, appSecret)
            val otherChannelValues = listOf(oppoAppKey, oppoAppSecret, huaweiAppId)
            // Returns null only if all five values are blank; one filled channel value alone still
            // forces the main pair to be present.
            if (aliyunValues.all { it.isBlank() } && otherChannelValues.all { it.isBlank() }) return null
            require(aliyunValues.none { it.isBlank() }) { "reminder-aliyun-configuration-incomplete" }
            return ReminderAliyunConfiguration(
                appKey = appKey,
                appSecret = appSecret,
                oppo = ReminderOppoConfiguration.resolve(oppoAppKey, oppoAppSecret),
                huawei = ReminderHuaweiConfiguration.resolve(huaweiAppId),
            ).validated()
        }
    }
}
