package com.obdavan.remote.controller.reminder

import app.remote.ui.LabelProvider

/**
 * 给列表显示的短说明，可附带要聚焦的设备。
 */
internal data class ReminderOpenNotice(
    val revision: Long,
    val text: LabelProvider,
    val focusDeviceId: String?,
)
