package com.obdavan.remote.controller.reminder

/** Reminder envelope ids: "envelope_" followed by 8 to 120 letters, digits, '_' or '-'. */
internal val ENVELOPE_ID = Regex("^envelope_[A-Za-z0-9_-]{8,120}$")

/**
 * Sending desktop ids: an opaque id of 8 to 128 characters that may hold '_', since a desktop's
 * device id ("device_…") is what an action binding's desktopDeviceId must equal.
 */
internal val SOURCE_DEVICE_ID = Regex("^[A-Za-z0-9][A-Za-z0-9_.:-]{7,127}$")
