package com.obdavan.remote.controller.reminder

/** Reminder envelope ids: "envelope_" followed by 8 to 120 letters, digits, '_' or '-'. */
internal val ENVELOPE_ID = Regex("^envelope_[A-Za-z0-9_-]{8,120}$")

/** Sending desktop ids, the opaque id form that ReminderContract accepts for an envelope's source. */
internal val SOURCE_DEVICE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{7,127}$")
