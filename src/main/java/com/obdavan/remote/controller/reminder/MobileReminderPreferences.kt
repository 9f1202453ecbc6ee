package com.obdavan.remote.controller.reminder

import kotlinx.serialization.Serializable

/** The user's reminder settings on this phone; all off by default. */
@Serializable
data class MobileReminderPreferences(
    val receiveReminders: Boolean = false,
    val systemNotifications: Boolean = false,
    val localAlert: Boolean = false,
    val hapticEnabled: Boolean = false,
    val keepHistory: Boolean = false,
    val doNotDisturb: Boolean = false,
) {
    /** With reminders off, no delivery switch stays on. */
    fun normalized(): MobileReminderPreferences =
        if (receiveReminders) this else copy(systemNotifications = false, localAlert = false, hapticEnabled = false)
}
