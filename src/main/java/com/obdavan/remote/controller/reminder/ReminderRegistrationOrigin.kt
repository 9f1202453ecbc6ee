package com.obdavan.remote.controller.reminder

/** Where a reminder registration attempt started. */
enum class ReminderRegistrationOrigin(val wireValue: String) {
    BACKGROUND("background"),
    FOREGROUND_ENABLE("foreground-enable"),
    FOREGROUND_RESTORE("foreground-restore"),
}
