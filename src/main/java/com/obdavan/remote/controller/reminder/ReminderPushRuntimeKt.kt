/*
 * Lists the vendor channels to register. OPPO is added whenever it is configured. Huawei is added
 * only when it is configured and allowed, and always after OPPO.
 */
@file:JvmName("ReminderPushRuntimeKt")

package com.obdavan.remote.controller.reminder

internal fun reminderVendorRegistrations(
    config: ReminderAliyunConfiguration,
    huaweiAllowed: Boolean,
): List<ReminderVendorChannel> = buildList {
    if (config.oppo != null) add(ReminderVendorChannel.OPPO)
    if (config.huawei != null && huaweiAllowed) add(ReminderVendorChannel.HUAWEI)
}
