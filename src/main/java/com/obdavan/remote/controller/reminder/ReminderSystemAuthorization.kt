package com.obdavan.remote.controller.reminder

/** The system's answer on posting notifications. */
enum class ReminderSystemAuthorization {
    GRANTED,
    DENIED,
    NOT_DETERMINED,
}
