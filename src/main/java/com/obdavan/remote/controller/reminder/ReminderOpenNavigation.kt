package com.obdavan.remote.controller.reminder

/** Main-screen navigation after a reminder is opened (ReminderOpenNavigationPolicy). */
enum class ReminderOpenNavigation {
    STAY,
    KEEP_DETAIL,
    FOCUS_LIST,
}
