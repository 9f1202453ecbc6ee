package com.obdavan.remote.controller.reminder

/** First unmet condition for reminder delivery, or READY. */
enum class ReminderDeliveryGate {
    READY,
    OFF,
    SERVICE_UNAVAILABLE,
    CONSENT_REQUIRED,
    PERMISSION_REQUIRED,
}
