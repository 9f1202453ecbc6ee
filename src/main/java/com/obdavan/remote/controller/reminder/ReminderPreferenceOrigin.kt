package com.obdavan.remote.controller.reminder

/** Who set the stored reminder preferences; wireValue is stored after "v1:" (at most 29 characters). */
enum class ReminderPreferenceOrigin(val wireValue: String) {
    DEFAULT_ON("default-on"),
    EXPLICIT_ON("explicit-on"),
    EXPLICIT_OFF("explicit-off"),
}
