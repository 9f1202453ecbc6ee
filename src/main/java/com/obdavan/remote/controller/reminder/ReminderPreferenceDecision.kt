/*
 * Holds the outcome of preference resolution: the preferences to apply, plus an origin to migrate
 * with when one is needed.
 */
package com.obdavan.remote.controller.reminder

internal data class ReminderPreferenceDecision(
    val preferences: MobileReminderPreferences,
    val migrateWith: ReminderPreferenceOrigin?,
)
