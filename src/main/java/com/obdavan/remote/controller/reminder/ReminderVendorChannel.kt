package com.obdavan.remote.controller.reminder

/** Phone-maker push channels registered through Aliyun push. */
enum class ReminderVendorChannel {
    OPPO,
    HUAWEI,
}
