/*
 * Flavor checks: the Aliyun path is allowed only for channel "cn", and expedited wake work is used
 * only from API level S.
 */
package com.obdavan.remote.controller.reminder

import android.os.Build

internal object ReminderPushFlavorPolicy {
    fun aliyunAllowed(distributionChannel: String = "cn"): Boolean =
        distributionChannel == "cn"

    fun expeditedWakeWork(sdkInt: Int = Build.VERSION.SDK_INT): Boolean =
        sdkInt >= Build.VERSION_CODES.S
}
