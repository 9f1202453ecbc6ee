/*
 * Maps preferences, service availability, consent and system authorization to one delivery gate.
 * The conditions are checked in a fixed order, so the first failing check decides the result.
 */
@file:JvmName("ReminderPreferencePolicyKt")

package com.obdavan.remote.controller.reminder

internal val REMINDER_PERMISSION_REQUIRED_MESSAGE: ReminderNotice = ReminderNotice.PERMISSION_REQUIRED
internal val REMINDER_PERMISSION_SETTINGS_MESSAGE: ReminderNotice = ReminderNotice.PERMISSION_SETTINGS

internal fun reminderDeliveryGate(
    preferences: MobileReminderPreferences,
    serviceAvailable: Boolean,
    consentGiven: Boolean,
    systemAuthorization: ReminderSystemAuthorization,
): ReminderDeliveryGate = when {
    !preferences.receiveReminders || !preferences.systemNotifications -> ReminderDeliveryGate.OFF
    !serviceAvailable -> ReminderDeliveryGate.SERVICE_UNAVAILABLE
    // For example, reminders on, consent missing and permission denied yields CONSENT_REQUIRED,
    // because consent is checked before authorization.
    !consentGiven -> ReminderDeliveryGate.CONSENT_REQUIRED
    // Any authorization value other than GRANTED counts as missing permission.
    systemAuthorization != ReminderSystemAuthorization.GRANTED -> ReminderDeliveryGate.PERMISSION_REQUIRED
    else -> ReminderDeliveryGate.READY
}
