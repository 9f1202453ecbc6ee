/*
 * Pairs loaded reminder preferences with whether an encryption identity exists.
 */
package com.obdavan.remote.controller.reminder

internal data class StoredReminderChoice(
    val preferences: MobileReminderPreferences,
    val encryptionIdentityPresent: Boolean
)
