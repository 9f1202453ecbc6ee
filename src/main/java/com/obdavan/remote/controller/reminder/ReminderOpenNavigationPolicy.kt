/*
 * Pure decisions on where the main screen goes after a reminder is opened, and at which list
 * position a device sits.
 */
package com.obdavan.remote.controller.reminder

/**
 * 决定通知打开后的主页面导航。
 *
 * 该纯规则不读取 Android 资源。
 */
internal object ReminderOpenNavigationPolicy {

    fun decide(
        currentEnvelope: String?,
        isRefreshing: Boolean,
        hasPendingIntent: Boolean,
        target: String?,
    ): ReminderOpenNavigation = when {
        // Checked first: with no current envelope, a refresh running or a pending intent,
        // navigation stays put whatever the target; otherwise a null target gives FOCUS_LIST.
        currentEnvelope == null || isRefreshing || hasPendingIntent -> ReminderOpenNavigation.STAY
        target == currentEnvelope -> ReminderOpenNavigation.KEEP_DETAIL
        else -> ReminderOpenNavigation.FOCUS_LIST
    }

    fun deviceListIndex(deviceIds: List<String>, target: String, hasMasterHeader: Boolean): Int? =
        deviceIds.indexOf(target).takeIf { it >= 0 }?.let {
            val header = if (hasMasterHeader) 1 else 0
            // 设备项之前有一个固定的非设备项，另加可选表头。
            val leftChrome = header + 1
            // Example: ids [a, b, c], target c, header present gives 1 + 1 + 2 = 4; a target not
            // in the list gives null.
            leftChrome + it
        }
}
