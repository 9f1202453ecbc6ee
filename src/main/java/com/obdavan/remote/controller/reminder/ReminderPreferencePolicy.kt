/*
 * Resolves which reminder preferences apply, from an optional stored choice and an origin marker.
 * Whenever it falls back to the enabled defaults, it also returns DEFAULT_ON so callers can record
 * that origin. Otherwise it returns null as the migration origin.
 */
package com.obdavan.remote.controller.reminder

internal object ReminderPreferencePolicy {
    val enabled: MobileReminderPreferences = MobileReminderPreferences(
        receiveReminders = true,
        systemNotifications = true,
        localAlert = true,
        hapticEnabled = true,
        keepHistory = true,
    ).normalized()

    val disabled: MobileReminderPreferences = MobileReminderPreferences().normalized()

    fun resolve(choice: StoredReminderChoice?, marker: ReminderOriginMarker): ReminderPreferenceDecision {
        // With nothing stored, an absent marker gives the enabled defaults with DEFAULT_ON. Any
        // other marker gives the disabled defaults with nothing to migrate.
        if (choice == null) {
            return if (marker == ReminderOriginMarker.Absent) {
                ReminderPreferenceDecision(enabled, ReminderPreferenceOrigin.DEFAULT_ON)
            } else {
                ReminderPreferenceDecision(disabled, null)
            }
        }

        val choiceValue = choice.preferences.normalized()
        if (choiceValue.receiveReminders) return ReminderPreferenceDecision(choiceValue, null)
        // If reminders are stored as off, the marker is absent and no encryption identity exists,
        // the stored choice is replaced by the enabled defaults. Otherwise it is kept as stored.
        return if (marker == ReminderOriginMarker.Absent && !choice.encryptionIdentityPresent) {
            ReminderPreferenceDecision(enabled, ReminderPreferenceOrigin.DEFAULT_ON)
        } else {
            ReminderPreferenceDecision(choiceValue, null)
        }
    }
}
